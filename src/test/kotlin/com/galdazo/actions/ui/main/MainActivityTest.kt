/*
 * Drives the real MainActivity under Robolectric the way a user would. It launches through
 * MainTestHost, presses views, tabs and the back key, then checks the pager page, visible
 * containers and attached fragments. The helpers here turn ids into views and build touches:
 * touchTab presses a tab icon directly, while touch sends a drag through the window's root view
 * and draws frames so layout and animations move on. Most tests call returningUser first so
 * onboarding is skipped. Many then wait with idle or waitUntil, because sign-in and membership
 * answers arrive on the main looper later.
 */
package com.galdazo.actions.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.galdazo.actions.auth.SignInFragment
import com.galdazo.actions.membership.EmailConsentFragment
import com.galdazo.actions.membership.SettingsMenuFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemeMode
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.colorselector.physics.ColorSelectorFragment
import com.galdazo.actions.ui.list.ScheduleListCardView
import com.galdazo.actions.ui.onboarding.OnBoardingFragment
import com.galdazo.actions.ui.onboarding.OnboardingContent
import com.galdazo.actions.ui.onboarding.OnboardingStep
import com.galdazo.actions.ui.main.MainTestHost.app
import com.galdazo.actions.ui.main.MainTestHost.idle
import com.galdazo.actions.ui.main.MainTestHost.launch
import com.galdazo.actions.ui.main.MainTestHost.returningUser
import com.galdazo.actions.ui.main.MainTestHost.signInAnonymously
import com.galdazo.actions.ui.main.MainTestHost.signUp
import com.galdazo.actions.ui.main.MainTestHost.waitUntil
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun MainActivity.pager() = view(R.id.homeViewPager) as HomeViewPager

    /**
     * Presses the tab's custom icon view rather than selecting the tab through TabLayout, so the
     * switch goes through the icon's own touch handling; getTabAt and customView must both be
     * non-null or the !! throws.
     */
    private fun MainActivity.touchTab(index: Int) {
        val icon = (view(R.id.homeTabLayout) as TabLayout).getTabAt(index)!!.customView!!.findViewById<ImageView>(R.id.tabIcon)
        val now = SystemClock.uptimeMillis()
        // DOWN then UP at (0,0) in the icon's own coordinates with one timestamp make a
        // zero-length tap inside its bounds; idle then runs any page change that was posted.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    /**
     * Null once no OnBoardingFragment is attached, which is how the tests tell that onboarding has
     * closed.
     */
    private fun MainActivity.onBoarding() = supportFragmentManager.fragments.filterIsInstance<OnBoardingFragment>().firstOrNull()

    /** A finger on the view's centre, moved left by [swipe] px (0 for a tap); the window is drawn as it moves and settles. */
    private fun MainActivity.touch(id: Int, swipe: Float = 0f) {
        // Centre of the target in window coordinates, because the events go to the decor view,
        // which routes them by position; a view at (20,100) sized 320×48 is touched at (180,124).
        val xy = IntArray(2).also { view(id).getLocationInWindow(it) }
        val x = xy[0] + view(id).width / 2f
        val y = xy[1] + view(id).height / 2f
        // An off-screen ARGB bitmap the size of the window; drawing into it makes views run real
        // draw passes without showing anything.
        val frame = Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888))
        val now = SystemClock.uptimeMillis()
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // Ten MOVE events 16 ms apart, each shifted left by swipe/10; with swipe 300 the finger
        // steps 30 px at a time and ends at x-300.
        for (i in 1..10) {
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 16, MotionEvent.ACTION_MOVE, x - i * swipe / 10, y, 0))
            window.decorView.draw(frame)
        }
        // UP comes at 176 ms, one frame after the last move at 160 ms, at the final x; with swipe
        // 0 every move stays at x, so the gesture is a tap.
        window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now + 176, MotionEvent.ACTION_UP, x - swipe, y, 0))
        // Sixty 16 ms frames, about one second, advance the looper clock and redraw each time, so
        // flings, settling and page animations can finish.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS); window.decorView.draw(frame) }
    }

    /**
     * Starts without returningUser, so the app begins in its fresh-install state and onboarding
     * appears. Native graphics and a fixed 360×640dp xhdpi screen give real layout sizes for the
     * touch coordinates.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aFirstStartGoesThroughOnboardingToHomeAndARelaunchStaysThere() {
        val controller = launch()
        val activity = controller.get()
        // Waits for the page, then one more second of looper time so the page's entry work has run
        // before the next touch.
        fun reach(page: OnboardingStep) = waitUntil { activity.onBoarding()?.currentPage == page }.also { idle(1) }
        reach(OnboardingStep.WELCOME)
        assertEquals(View.GONE, activity.view(R.id.networkTitle).visibility)

        // Each arrow press moves one step: WELCOME → ACTION_CARDS → LISTS → SCHEDULE → COMPLETING.
        listOf(OnboardingStep.ACTION_CARDS, OnboardingStep.LISTS, OnboardingStep.SCHEDULE, OnboardingStep.COMPLETING).forEach {
            activity.touch(R.id.nextPage)
            reach(it)
        }
        // On COMPLETING the sample card is swiped 300 px left rather than tapped; that swipe is
        // what leads to START_TRIAL.
        activity.touch(R.id.card, swipe = 300f)
        reach(OnboardingStep.START_TRIAL)
        activity.touch(R.id.cardViewStartTrial)
        reach(OnboardingStep.MEMBERSHIP)
        activity.touch(R.id.nextPage)
        reach(OnboardingStep.THANK_YOU)
        // Two seconds let THANK_YOU finish appearing before its arrow is pressed.
        idle(2)
        activity.touch(R.id.nextPage)
        waitUntil { activity.onBoarding() == null }
        // Finishing clears the fresh-data flag; the relaunch below relies on that.
        assertFalse(OnboardingContent.isFreshDataFlag(app))

        // Full lifecycle teardown; the new activity reads the same application prefs, so
        // onboarding must not come back.
        controller.pause().stop().destroy()
        val again = launch().get()
        idle(2)
        assertNull(again.onBoarding())
    }

    @Test
    fun launchShowsHomeOnTheSchedulePageWithTheTabBar() {
        returningUser()
        val activity = launch().get()

        // Checks that home opens on the schedule page, uses ScheduleListCardView for that list,
        // shows three tabs with icon drawables and has the settings menu fragment attached.
        assertEquals(HomeTab.SCHEDULE.value, activity.pager().currentItem)
        assertTrue(activity.homePagerAdapter.getListView(true) is ScheduleListCardView)
        val tabs = activity.view(R.id.homeTabLayout) as TabLayout
        assertEquals(3, tabs.tabCount)
        assertNotNull(tabs.getTabAt(0)!!.customView!!.findViewById<ImageView>(R.id.tabIcon).drawable)
        assertTrue(activity.supportFragmentManager.fragments.any { it is SettingsMenuFragment })
    }

    @Test
    fun tabsSwitchToTheLogbookAndTheCustomListsPages() {
        returningUser()
        val activity = launch().get()

        // Tab indices are the HomeTab values, which also serve as pager positions.
        activity.touchTab(HomeTab.LOGBOOK.value)
        assertEquals(HomeTab.LOGBOOK.value, activity.pager().currentItem)

        activity.touchTab(HomeTab.CUSTOM_LISTS.value)
        assertEquals(HomeTab.CUSTOM_LISTS.value, activity.pager().currentItem)
        // the lists screen swaps the create button for the lists edit button
        assertEquals(View.VISIBLE, activity.view(R.id.listsEditButton).visibility)
        assertEquals(View.INVISIBLE, activity.view(R.id.createButton).visibility)
    }

    @Test
    fun createButtonOpensSignUpForAnAnonymousUserAndCreateForASignedUpOne() {
        returningUser()
        val activity = launch().get()
        // The anonymous sign-in happens after launch; the helper returns only once membership
        // reports an anonymous user.
        signInAnonymously()

        // For an anonymous member the create button opens the sign-in fragment in the membership
        // container and leaves the create container gone.
        activity.view(R.id.createButton).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.view(R.id.membershipContainer).visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.membershipContainer) is SignInFragment)
        assertEquals(View.GONE, activity.view(R.id.createContainer).visibility)

        // Back closes the sign-in screen before signUp replaces the anonymous user with a real
        // account.
        activity.onBackPressed()
        idle()
        signUp()
        // a new account is first asked for email consent (App's broadcast); back closes it
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment }
        activity.onBackPressed()
        idle()
        activity.view(R.id.createButton).performClick()
        idle()
        // Once signed up, the same button shows the create container instead.
        assertEquals(View.VISIBLE, activity.view(R.id.createContainer).visibility)
    }

    @Test
    fun settingsButtonOpensSettingsAndBackReturnsHome() {
        returningUser()
        val activity = launch().get()

        activity.view(R.id.settingsButton).performClick()
        idle()
        // Settings shows its back and dark mode buttons; closing it makes them INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, activity.view(R.id.settingsBackButton).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.darkModeButton).visibility)

        (activity.view(R.id.settingsBackButton) as Button).performClick()
        idle()
        assertEquals(View.INVISIBLE, activity.view(R.id.settingsBackButton).visibility)
        assertEquals(View.INVISIBLE, activity.view(R.id.darkModeButton).visibility)
    }

    @Test
    fun darkModeCircleTogglesTheThemeAndItIsKept() {
        returningUser()
        // Starting from light means one press must land on DARK.
        ThemePreferences.setTheme(app, ThemeMode.LIGHT.value)
        val controller = launch()
        controller.get().view(R.id.settingsButton).performClick()
        idle()

        controller.get().view(R.id.darkModeButton).performClick()
        // Two seconds of looper time let the toggle's work finish before the stored theme is read.
        idle(2)
        assertEquals(ThemeMode.DARK.value, ThemePreferences.getTheme(app))

        // kept: a new start comes up dark (the colour button is dimmed in the dark theme)
        controller.pause().stop().destroy()
        val again = launch().get()
        idle(1)
        // Exact float equality, so the button must already have settled at 0.5; idle(1) runs first
        // to allow for that.
        assertEquals(0.5f, (again.view(R.id.settingsColorButton) as ImageButton).alpha)
    }

    @Test
    fun themeColourButtonOpensTheColourSelector() {
        returningUser()
        // Light theme here, because in the dark theme the colour button is dimmed.
        ThemePreferences.setTheme(app, ThemeMode.LIGHT.value)
        val activity = launch().get()
        activity.view(R.id.settingsButton).performClick()
        idle()

        activity.view(R.id.settingsColorButton).performClick()
        idle(2)
        assertEquals(View.VISIBLE, activity.view(R.id.themeColorFragmentContainer).visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.themeColorFragmentContainer) is ColorSelectorFragment)
    }

    @Test
    fun backKeyGoesFromLogbookToScheduleAndThenLeaves() {
        returningUser()
        val activity = launch().get()
        // Sets the page directly on the pager, not by a tab touch.
        activity.pager().currentItem = HomeTab.LOGBOOK.value
        idle()

        // The first back from logbook goes to schedule without finishing; the second back, on
        // schedule, finishes the activity.
        activity.onBackPressed()
        assertEquals(HomeTab.SCHEDULE.value, activity.pager().currentItem)
        assertTrue(!activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emailConsentAndRatingBroadcastsOpenTheirScreens() {
        returningUser()
        // Zeroes the stored last-rating-inquiry time before launch; commit writes synchronously,
        // so the activity reads the new value.
        app.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0).edit()
            .putLong("com.galdazo.actions.LAST_RATING_INQUIRY_TIMESTAMP", 0L).commit()
        val activity = launch().get()
        signUp()

        // Both broadcasts go through the application, and each is followed by idle so the
        // receiver's screen change has run before the check.
        app.sendBroadcast(Intent("com.example.broadcast.MY_NOTIFICATION"))
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment)

        app.sendBroadcast(Intent("com.galdazo.actions.DISPLAY_APP_RATING_SMILEY"))
        idle()
        assertEquals(View.VISIBLE, activity.view(R.id.ratingParentContainer).visibility)
    }

    @Test
    fun resumeNagsAnAnonymousUserToSignUpOncePerThreshold() {
        // The nag date is set to the epoch, far in the past, so the first resume is past any
        // threshold.
        returningUser(nagShownAt = Date(0))
        val controller = launch()
        signInAnonymously()

        // pause then resume runs the resume path again, which is where the nag shows; ShadowDialog
        // records the dialog.
        controller.pause().resume()
        idle()
        val nag = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(nag.isShowing)
        nag.dismiss()

        // the nag date is now today: the next resume does not nag again
        controller.pause().resume()
        idle()
        // The same instance as the latest dialog means no new one was created.
        assertTrue(ShadowDialog.getLatestDialog() === nag)
    }
}

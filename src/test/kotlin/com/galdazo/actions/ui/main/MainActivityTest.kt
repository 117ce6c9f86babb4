package com.galdazo.actions.ui.main

import android.content.Intent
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
import com.galdazo.actions.ui.main.MainTestHost.app
import com.galdazo.actions.ui.main.MainTestHost.idle
import com.galdazo.actions.ui.main.MainTestHost.launch
import com.galdazo.actions.ui.main.MainTestHost.returningUser
import com.galdazo.actions.ui.main.MainTestHost.signInAnonymously
import com.galdazo.actions.ui.main.MainTestHost.signUp
import com.galdazo.actions.ui.main.MainTestHost.waitUntil
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun MainActivity.pager() = view(R.id.homeViewPager) as HomeViewPager

    private fun MainActivity.touchTab(index: Int) {
        val icon = (view(R.id.homeTabLayout) as TabLayout).getTabAt(index)!!.customView!!.findViewById<ImageView>(R.id.tabIcon)
        val now = SystemClock.uptimeMillis()
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idle()
    }

    @Test
    fun launchShowsHomeOnTheSchedulePageWithTheTabBar() {
        returningUser()
        val activity = launch().get()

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
        signInAnonymously()

        activity.view(R.id.createButton).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.view(R.id.membershipContainer).visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.membershipContainer) is SignInFragment)
        assertEquals(View.GONE, activity.view(R.id.createContainer).visibility)

        activity.onBackPressed()
        idle()
        signUp()
        // a new account is first asked for email consent (App's broadcast); back closes it
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment }
        activity.onBackPressed()
        idle()
        activity.view(R.id.createButton).performClick()
        idle()
        assertEquals(View.VISIBLE, activity.view(R.id.createContainer).visibility)
    }

    @Test
    fun settingsButtonOpensSettingsAndBackReturnsHome() {
        returningUser()
        val activity = launch().get()

        activity.view(R.id.settingsButton).performClick()
        idle()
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
        ThemePreferences.setTheme(app, ThemeMode.LIGHT.value)
        val controller = launch()
        controller.get().view(R.id.settingsButton).performClick()
        idle()

        controller.get().view(R.id.darkModeButton).performClick()
        idle(2)
        assertEquals(ThemeMode.DARK.value, ThemePreferences.getTheme(app))

        // kept: a new start comes up dark (the colour button is dimmed in the dark theme)
        controller.pause().stop().destroy()
        val again = launch().get()
        idle(1)
        assertEquals(0.5f, (again.view(R.id.settingsColorButton) as ImageButton).alpha)
    }

    @Test
    fun themeColourButtonOpensTheColourSelector() {
        returningUser()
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
        activity.pager().currentItem = HomeTab.LOGBOOK.value
        idle()

        activity.onBackPressed()
        assertEquals(HomeTab.SCHEDULE.value, activity.pager().currentItem)
        assertTrue(!activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emailConsentAndRatingBroadcastsOpenTheirScreens() {
        returningUser()
        app.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0).edit()
            .putLong("com.galdazo.actions.LAST_RATING_INQUIRY_TIMESTAMP", 0L).commit()
        val activity = launch().get()
        signUp()

        app.sendBroadcast(Intent("com.example.broadcast.MY_NOTIFICATION"))
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment)

        app.sendBroadcast(Intent("com.galdazo.actions.DISPLAY_APP_RATING_SMILEY"))
        idle()
        assertEquals(View.VISIBLE, activity.view(R.id.ratingParentContainer).visibility)
    }

    @Test
    fun resumeNagsAnAnonymousUserToSignUpOncePerThreshold() {
        returningUser(nagShownAt = Date(0))
        val controller = launch()
        signInAnonymously()

        controller.pause().resume()
        idle()
        val nag = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(nag.isShowing)
        nag.dismiss()

        // the nag date is now today: the next resume does not nag again
        controller.pause().resume()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() === nag)
    }
}

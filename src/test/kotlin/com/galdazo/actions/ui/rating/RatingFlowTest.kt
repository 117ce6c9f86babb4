/*
 * Drives the app-rating screens of MainActivity under Robolectric. openRater fakes a fresh
 * install, signs a user in, moves the install date eight days back and sends the smiley broadcast,
 * then for a signed-up user taps the smiley. Each test then sets the slider position in the rater
 * fragment and presses its buttons through click, which calls settle after every press. It then
 * checks the Screen shown, the fragment in appRaterFragmentContainer and the Intents the activity
 * started. One test instead swipes away a logbook action while the rater is not opened and expects
 * Undo to restore it.
 */
package com.galdazo.actions.ui.rating

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galdazo.actions.actiondetails.touch
import com.galdazo.actions.sync.completeAction
import com.galdazo.actions.ui.list.createAction
import com.galdazo.actions.ui.list.holderOf
import com.galdazo.actions.ui.list.storedAction
import com.galdazo.actions.ui.list.swipe
import com.galdazo.actions.ui.list.waitFor
import com.galdazo.actions.ui.list.waitForRow
import com.galdazo.actions.ui.main.HomeTab
import com.galdazo.actions.membership.settle
import com.galdazo.actions.membership.screen
import com.galdazo.actions.membership.startMain
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import com.galdazo.actions.ui.main.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RatingFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun MainActivity.smiley(): View = findViewById(R.id.ratingParentContainer)

    /**
     * The !! fails the test with a NullPointerException when no fragment sits in the rater
     * container.
     */
    private fun MainActivity.rater(): Fragment = supportFragmentManager.findFragmentById(R.id.appRaterFragmentContainer)!!

    /**
     * Every press goes through settle before the caller reads the screen, so the assertions see
     * the state after the click has been handled.
     */
    private fun MainActivity.click(id: Int) {
        rater().requireView().findViewById<View>(id).performClick()
        settle()
    }

    private fun installedDaysAgo(days: Long) {
        // 86,400,000 ms is one day, so days = 8 sets firstInstallTime to eight days before now;
        // the app reads this value back from the shadowed package manager as its install time.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime =
                System.currentTimeMillis() - days * 86_400_000L
    }

    /** A week after install the app asks a signed-up user; the user opens the rater from the smiley. */
    private fun openRater(signedUp: Boolean = true, tapSmiley: Boolean = signedUp): MainActivity {
        // Starting at zero days keeps the rating from being due while the activity starts and the
        // user signs in; RatingInquiryTest expects no rating at six days and one at eight.
        installedDaysAgo(0)
        val activity = startMain()
        if (signedUp) MainTestHost.signUp() else MainTestHost.signInAnonymously()
        settle()
        // a new account is first asked about emails; the user closes that screen
        if (activity.screen() == Screen.EMAIL_COMMUNICATIONS) activity.onBackPressed()
        // Aging the install to eight days just before the broadcast makes the rating due at the
        // moment the smiley is asked for.
        installedDaysAgo(8)
        app.sendBroadcast(Intent("com.galdazo.actions.DISPLAY_APP_RATING_SMILEY"))
        settle()
        // tapSmiley defaults to signedUp, so an anonymous run skips the tap;
        // smileyIsShownOnlyToSignedUpUsersWhenDue expects that smiley to be GONE.
        if (tapSmiley) {
            activity.smiley().performClick()
            settle()
        }
        return activity
    }

    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @Test
    fun undoBesideTheSmileyRestoresTheDeletedAction() {
        val activity = openRater(tapSmiley = false)
        // With the Choreographer paused, frame callbacks are posted on the looper and run only as
        // its clock moves, so the swipe and Undo animations advance through idleFor below.
        ShadowChoreographer.setPaused(true)
        val id = createAction("Old task").identifier
        completeAction(id, true).subscribe()
        // smoothScroll false switches to the logbook tab at once, without a page animation to wait
        // for.
        activity.findViewById<ViewPager>(R.id.homeViewPager).setCurrentItem(HomeTab.LOGBOOK.value, false)
        val page = activity.homePagerAdapter.getListView(false)
        val list = page.findViewById<RecyclerView>(R.id.list)
        list.waitForRow("Old task")
        list.swipe(list.holderOf("Old task"), 500f)
        activity.window.decorView.requestLayout()
        // the Undo button grows in, then counts down
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(true, storedAction(id)?.markedForDeletion)
        page.findViewById<View>(R.id.undoButton).touch()
        // The undo reaches storage after the touch, so the test polls until markedForDeletion
        // turns false.
        waitFor { storedAction(id)?.markedForDeletion == false }
        assertEquals(false, storedAction(id)?.markedForDeletion)
        // Neither the swipe nor the undo may open the rater; the activity stays on HOME.
        assertEquals(Screen.HOME, activity.screen())
    }

    /**
     * Sets the slider as if scrolled to position, then presses submit; these tests pass 200 to
     * reach the happy page and 10 to reach the sad page.
     */
    private fun MainActivity.submit(position: Int) {
        val rating = rater() as RatingFragment
        // ratingUpdater must already be set once the fragment's view exists, or the !! fails the
        // test.
        rating.requireView().findViewById<InfiniteLineScroller>(R.id.lineScroller).ratingUpdater!!.onPositionChanged(position)
        click(R.id.submitRating)
    }

    @Test
    fun smileyIsShownOnlyToSignedUpUsersWhenDue() {
        // Even after the broadcast with the rating due, an anonymous user's smiley is expected to
        // stay GONE.
        assertEquals(View.GONE, openRater(signedUp = false).smiley().visibility)
        val activity = openRater()
        // Tapping a signed-up user's smiley is expected to show RatingFragment on the APP_RATER
        // screen.
        assertEquals(Screen.APP_RATER, activity.screen())
        assertTrue(activity.rater() is RatingFragment)
    }

    @Test
    fun sliderPicksTheEmojiAndALowRatingLeadsToHelp() {
        val activity = openRater()
        val rating = activity.rater()
        // Position 20 is expected to show emoji_021.
        rating.requireView().findViewById<InfiniteLineScroller>(R.id.lineScroller).ratingUpdater!!.onPositionChanged(20)
        // getDrawable returns a new Drawable on every call, so the images are compared by their
        // shared constantState rather than by identity.
        assertEquals(activity.getDrawable(R.drawable.emoji_021)!!.constantState,
                rating.requireView().findViewById<ImageView>(R.id.image_view_smiley).drawable.constantState)
        activity.click(R.id.submitRating)
        assertTrue(activity.rater() is SadRatingFragment)
        assertEquals(Screen.APP_RATER_SAD, activity.screen())
        // Submitting, even a low rating, is expected to end the rating's being due, as
        // recordInquiry does in RatingInquiryTest.
        assertFalse(RatingInquiry.shouldShowRating(app))
    }

    @Test
    fun happyPageOpensTheStoreAndShowsTheRatedPage() {
        val activity = openRater()
        activity.submit(200)
        assertEquals(Screen.APP_RATER_HAPPY, activity.screen())
        val reviews = activity.rater().requireView().findViewById<RecyclerView>(R.id.reviews_list)
        // The happy page is expected to list exactly five reviews.
        assertEquals(5, reviews.adapter!!.itemCount)
        activity.click(R.id.goToGooglePlay)
        // The store link is a market URI with the release package id.
        assertEquals("market://details?id=com.galdazo.actions.release", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(Screen.APP_RATED, activity.screen())
        assertTrue(activity.rater() is RatedFragment)
    }

    @Test
    fun notNowOnTheHappyPageClosesTheRater() {
        val activity = openRater()
        activity.submit(200)
        activity.click(R.id.cancel_rating)
        assertEquals(Screen.HOME, activity.screen())
        // Choosing not now returns to HOME and is expected to hide the smiley.
        assertEquals(View.GONE, activity.smiley().visibility)
    }

    @Test
    fun sadPageContactsSupportAndCloses() {
        val activity = openRater()
        activity.submit(10)
        activity.click(R.id.contact_support)
        // Contacting support is expected to open a chooser rather than one fixed app, then close
        // the rater.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        assertEquals(Screen.HOME, activity.screen())
        assertEquals(View.GONE, activity.smiley().visibility)
    }

    @Test
    fun ratedPageLinksTheFaqAndDoneReturnsHome() {
        val activity = openRater()
        activity.submit(200)
        activity.click(R.id.goToGooglePlay)
        // nextStartedActivity takes Intents from a queue, so this drops the store Intent and the
        // next call returns the FAQ link.
        shadowOf(activity).nextStartedActivity
        activity.click(R.id.faq_button)
        assertEquals(activity.getString(R.string.faq_url), shadowOf(activity).nextStartedActivity.dataString)
        activity.click(R.id.done_button)
        assertEquals(Screen.HOME, activity.screen())
    }
}

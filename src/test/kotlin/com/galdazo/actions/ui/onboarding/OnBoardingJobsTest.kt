/*
 * Runs OnBoardingFragment alone in a minimal FragmentActivity host and walks its pages with taps,
 * back presses, swipes and raw touches, checking currentPage and which containers show. RxJava's
 * computation scheduler is swapped for a TestScheduler, so delays only pass when settle advances
 * it together with the main looper. Pages can also be forced onto the shared
 * OnboardingAuth.pagePublisher, so close must destroy an earlier host before the next start. The
 * sign-in, register and membership pages run against FirebaseAuth and ReactivePlayBilling
 * products. Scheduler plugins, billing products and the activity are reset after each test.
 */
package com.galdazo.actions.ui.onboarding

import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.Optional
import com.galdazo.actions.sync.createUser
import com.galdazo.actions.ui.onboarding.OnboardingStep.*
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.Flowable
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.buffer.android.reactiveplaybilling.ReactivePlayBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Each job tried on a fresh install, page by page, as a user would. */
@RunWith(RobolectricTestRunner::class)
class OnBoardingJobsTest {

    /**
     * The navigator the fragment reports to; only onPopBack is recorded, and the finish test
     * checks it.
     */
    class Host : FragmentActivity(), SettingsFragment.SettingsNavigator {
        var poppedBack = false
        override fun onNavigated() {}
        override fun onPushed() {}
        override fun onPopBack() { poppedBack = true }
        override fun onPopAll() {}
        override fun onPopToSettings() {}
    }

    /** The user id stream when no user can be had (no network). */
    class NoUserOnBoarding : OnBoardingFragment() {
        /**
         * One empty Optional, replayed to every subscriber and connected at construction, so the
         * user check finds no user and leads to NETWORK_CHECK.
         */
        override val userIdPublisher: ConnectableFlowable<Optional<String>> =
                Flowable.just(Optional<String>(null)).replay(1).apply { connect() }
    }

    /**
     * The test clock; Rx time moves only when advanceTimeBy is called.
     */
    private val time = TestScheduler()
    private var controller: ActivityController<Host>? = null
    private lateinit var host: Host
    private lateinit var onBoarding: OnBoardingFragment

    @Before
    fun controlTime() = RxJavaPlugins.setComputationSchedulerHandler { time }

    @After
    fun reset() {
        close()
        RxJavaPlugins.reset()
        // Products added by one test would otherwise be offered in the next.
        ReactivePlayBilling.products.clear()
    }

    /** Ends the screen, so its page subscription stops listening to the shared page subject. */
    private fun close() {
        // The safe calls make this a no-op when nothing was started.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    /**
     * Each start closes the previous host, so a test can call toStartTrial twice.
     */
    private fun start(fragment: OnBoardingFragment = OnBoardingFragment()) {
        close()
        controller = Robolectric.buildActivity(Host::class.java).setup()
        host = controller!!.get()
        onBoarding = fragment
        // commitNow attaches the fragment synchronously, so its views exist before settle.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        settle()
    }

    /** Views first (lists filled and laid out), then the page delay, then the page's animations. */
    private fun settle() {
        // Four rounds of one second, alternating looper and Rx clock, so work either side posts
        // after the other moves on is still picked up; the last looper second runs animations
        // begun by the final Rx tick.
        repeat(4) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            time.advanceTimeBy(1, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    private fun tap(id: Int) {
        host.findViewById<View>(id).performClick()
        settle()
    }

    private fun back() {
        host.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    private fun type(id: Int, text: String) = host.findViewById<EditText>(id).setText(text)

    private fun visible(id: Int) = host.findViewById<View>(id).visibility == View.VISIBLE

    /** Through the sample pages; the completed sample card then offers the trial. */
    private fun toStartTrial(fragment: OnBoardingFragment = OnBoardingFragment()) {
        start(fragment)
        // Four arrows reach COMPLETING; pushing START_TRIAL onto the publisher skips the card
        // swipe.
        repeat(4) { tap(R.id.nextPage) }
        OnboardingAuth.pagePublisher.onNext(START_TRIAL)
        settle()
    }

    private fun signInWith(email: String) {
        toStartTrial()
        tap(R.id.trialAlreadySignIn)
        type(R.id.emailEditTextSignIn, email)
        tap(R.id.nextButtonSignIn)
    }

    @Test
    fun theNextArrowAdvancesThePagesAndBackReturnsThenLeaves() {
        start()
        assertEquals(WELCOME, onBoarding.currentPage)
        tap(R.id.nextPage)
        tap(R.id.nextPage)
        assertEquals(LISTS, onBoarding.currentPage)

        // Each back goes one page earlier; back on WELCOME finishes the host.
        back()
        back()
        assertEquals(WELCOME, onBoarding.currentPage)
        back()
        assertTrue(host.isFinishing)
    }

    @Test
    fun aFirstPageComingBeforeTheCardsAreLaidOutShowsWelcomeWithoutTheNetworkMessage() {
        // Built like start, but Rx time advances before the first settle, so the first page event
        // comes before the views are laid out; WELCOME must still show, without the network
        // message.
        controller = Robolectric.buildActivity(Host::class.java).setup()
        host = controller!!.get()
        onBoarding = OnBoardingFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, onBoarding).commitNow()
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        settle()

        assertEquals(WELCOME, onBoarding.currentPage)
        assertFalse(visible(R.id.networkTitle))
    }

    @Test
    fun swipingTheSampleCardLeftOffersTheTrial() {
        start()
        repeat(4) { tap(R.id.nextPage) }
        assertEquals(COMPLETING, onBoarding.currentPage)
        val list = host.findViewById<View>(R.id.card).findViewById<RecyclerView>(R.id.list)
        val card = list.findViewHolderForAdapterPosition(0)!!
        // The callback is built from the adapter directly: onChildDraw at full negative width,
        // then onSwiped LEFT, imitate a finished left swipe without ItemTouchHelper's gesture
        // handling.
        val swipe = (list.adapter as SwipeableActionAdapter).SwipeCallback()

        swipe.onChildDraw(Canvas(), list, card, -list.width.toFloat(), 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true)
        swipe.onSwiped(card, ItemTouchHelper.LEFT)
        settle()

        assertEquals(START_TRIAL, onBoarding.currentPage)
        assertTrue(visible(R.id.startTrialContainer))
    }

    @Test
    fun theCompletedCardDropsBeforeItsPageFades() {
        start()
        repeat(4) { tap(R.id.nextPage) }
        // With the choreographer paused, only looper advances move frames, in 16 ms steps.
        ShadowChoreographer.setPaused(true)
        OnboardingAuth.pagePublisher.onNext(START_TRIAL)
        time.advanceTimeBy(1, TimeUnit.SECONDS)
        val completing = host.findViewById<View>(R.id.completingContainer)
        fun frames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS) }
        // After 13 frames (208 ms) the page is still opaque; 25 more (608 ms in all) and its fade
        // has begun, so the card's drop runs first.
        frames(13)
        assertEquals(1f, completing.alpha)
        frames(25)
        assertTrue(completing.alpha < 1f)
    }

    @Test
    fun theAccountCheckOffersTheOptionsToAUserAndTheNetworkMessageWithoutOne() {
        toStartTrial()
        tap(R.id.cardViewStartTrial)
        assertEquals(MEMBERSHIP, onBoarding.currentPage)
        assertTrue(visible(R.id.membershipContainer))

        // The second start closes the first host before building another.
        toStartTrial(NoUserOnBoarding())
        tap(R.id.cardViewStartTrial)
        assertEquals(NETWORK_CHECK, onBoarding.currentPage)
        assertTrue(visible(R.id.networkTitle))
    }

    @Test
    fun signInSendsAPasswordAccountToThePasswordPageAndANewEmailToRegister() {
        // blockingAwait waits for the account to exist, so the sign-in check finds a password
        // account.
        createUser("pat@example.com", "pw-12345", "Pat").blockingAwait()
        signInWith("pat@example.com")
        assertEquals(PASSWORD, onBoarding.currentPage)
        assertEquals("pat@example.com", host.findViewById<TextView>(R.id.emailEditTextPassword).text.toString())

        // An address with no account goes to REGISTER with the email carried over.
        signInWith("new@example.com")
        assertEquals(REGISTER, onBoarding.currentPage)
        assertEquals("new@example.com", host.findViewById<TextView>(R.id.emailEditTextRegister).text.toString())
    }

    @Test
    fun theAppleButtonThanksOnlyAfterItsSignIn() {
        toStartTrial()
        tap(R.id.trialAlreadySignIn)
        tap(R.id.appleSignInButtonOnBoarding)

        assertEquals(SIGN_IN, onBoarding.currentPage)
        // The cancelled sign-in leaves the page on SIGN_IN and shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("canceled"))
        // the cancelled sign-in leaves the button working: a second tap tries again
        val shown = ShadowToast.shownToastCount()
        tap(R.id.appleSignInButtonOnBoarding)
        assertEquals(shown + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun registerCreatesTheAccount() {
        signInWith("reg@example.com")
        type(R.id.fullNameEditTextRegister, "Reg")
        type(R.id.passwordEditTextRegister, "pw-12345")
        tap(R.id.nextButtonRegister)

        assertEquals("reg@example.com", FirebaseAuth.getInstance().currentUser?.email)
        assertEquals(THANK_YOU, onBoarding.currentPage)
    }

    @Test
    fun thePasswordPageRefusesABlankPasswordSendsTheResetAndSignsIn() {
        createUser("sam@example.com", "pw-12345", "Sam").blockingAwait()
        // Signed out before the flow, so the sign-in checked at the end is the one the password
        // page performs.
        FirebaseAuth.getInstance().signOut()
        signInWith("sam@example.com")

        // An empty password field is refused with a toast.
        tap(R.id.nextButtonPassword)
        assertEquals("Password can't be blank.", ShadowToast.getTextOfLatestToast())
        tap(R.id.forgotPasswordButtonPassword)
        assertEquals(host.getString(R.string.password_reset_confirmation), ShadowToast.getTextOfLatestToast())

        type(R.id.passwordEditTextPassword, "pw-12345")
        tap(R.id.nextButtonPassword)
        assertEquals("sam@example.com", FirebaseAuth.getInstance().currentUser?.email)
        assertEquals(THANK_YOU, onBoarding.currentPage)
    }

    @Test
    fun theOptionsComeFromTheStoreAndContinueEndsUnpaidOnTheOptionsPage() {
        // One store product given as JSON for SkuDetails; continue then ends in a subscription
        // error toast and the page stays on MEMBERSHIP.
        ReactivePlayBilling.products.add(SkuDetails("""{"productId":"yearly","title":"Yearly (Actions)","price":"€19.99"}"""))
        toStartTrial()
        tap(R.id.cardViewStartTrial)
        assertTrue(visible(R.id.optionsRecyclerView))
        assertTrue(host.findViewById<View>(R.id.continueButton).isClickable)

        tap(R.id.continueButton)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Subscription error"))
        assertEquals(MEMBERSHIP, onBoarding.currentPage)
    }

    @Test
    fun termsOnTheMembershipPageTakesATapAtItsCentreAndInItsUpperHalfBesideTheNextArrow() {
        toStartTrial()
        tap(R.id.cardViewStartTrial)
        val terms = host.findViewById<View>(R.id.termsButton)
        // The window position of the terms button, used to aim the raw touches below.
        val at = IntArray(2).also { terms.getLocationInWindow(it) }
        // A finger at the centre (which lay on the arrow's bottom edge) and in the upper half the arrow covered.
        listOf(2f, 4f).forEach { part ->
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                // part 2 puts y at top + height/2, the centre; part 4 at top + height/4, the upper
                // half. Each DOWN/UP pair must open the terms URL.
                host.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, it, at[0] + terms.width / 2f, at[1] + terms.height / part, 0))
            }
            settle()
            // nextStartedActivity removes the intent it returns, so the second round checks only
            // its own.
            assertEquals(host.getString(R.string.terms_url), shadowOf(host).nextStartedActivity?.dataString)
        }
        assertEquals(MEMBERSHIP, onBoarding.currentPage)
    }

    @Test
    fun finishClosesTheOnboardingAndClearsTheFreshInstall() {
        start()
        // Jumps straight to THANK_YOU; its arrow ends onboarding.
        OnboardingAuth.pagePublisher.onNext(THANK_YOU)
        settle()
        tap(R.id.nextPage)

        assertTrue(host.poppedBack)
        assertFalse(OnboardingContent.isFreshDataFlag(host))
    }
}

/*
 * Drives sign-in and sign-up end to end through the real main activity under Robolectric, starting
 * from settings > Account > "Sign in or sign up". signInPage can first create an account with a
 * known password, then signs in anonymously and opens the page. type and press act on the page
 * currently shown, and press settles afterwards so the next page or toast is in place. The tests
 * cover a new email reaching sign-up, a known email reaching password sign-in, a wrong password, a
 * password reset, cancelled third-party sign-ins, and the text contrast of the page drawn on the
 * dark settings panel.
 */
package com.galdazo.actions.auth

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.graphics.ColorUtils
import com.galdazo.actions.Screenshots
import com.galdazo.actions.membership.openSettings
import com.galdazo.actions.membership.page
import com.galdazo.actions.membership.screen
import com.galdazo.actions.membership.settle
import com.galdazo.actions.membership.startMain
import com.galdazo.actions.membership.tap
import com.galdazo.actions.membership.texts
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.createUser
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import com.galdazo.actions.ui.main.Screen
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Sign-in and sign-up as a user reaches them: settings, Account, "Sign in or sign up". */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {

    /**
     * Read through a getter, so every use sees the current FirebaseAuth instance and its current
     * user.
     */
    private val auth get() = FirebaseAuth.getInstance()

    /**
     * A known email is created up front with the password "right-password", which the sign-in
     * tests then enter or deliberately get wrong.
     */
    private fun signInPage(knownEmail: String? = null): MainActivity {
        knownEmail?.let { createUser(it, "right-password", "Bob").blockingAwait() }
        // Starts from an anonymous user, so the auth pages are reached as a signed-in guest would
        // reach them.
        MainTestHost.signInAnonymously()
        return startMain().apply { openSettings(); tap("Account"); tap("Sign in or sign up") }
    }

    /**
     * Writes into the page shown at call time, so it must come after any press that changes the
     * page.
     */
    private fun MainActivity.type(id: Int, text: String) = page().requireView().findViewById<EditText>(id).setText(text)

    private fun MainActivity.press(id: Int) {
        page().requireView().findViewById<View>(id).performClick()
        settle()
    }

    private fun MainActivity.enterEmail(email: String) {
        type(R.id.emailEditText, email)
        press(R.id.nextButton)
    }

    @Test
    fun aNewEmailSignsUpWithItsName() {
        val activity = signInPage()
        activity.enterEmail("ann@example.com")
        assertTrue(activity.page() is SignUpFragment)
        activity.type(R.id.fullNameEditText, "Ann")
        activity.type(R.id.passwordEditText, "secret-1")
        activity.press(R.id.nextButton)

        assertEquals("ann@example.com", auth.currentUser?.email)
        assertEquals("Ann", auth.currentUser?.displayName)
        // After sign-up the app moves on to the email communications screen, and the test waits
        // until it is shown.
        MainTestHost.waitUntil { activity.screen() == Screen.EMAIL_COMMUNICATIONS }
    }

    @Test
    fun aKnownEmailSignsInWithTheRightPassword() {
        val activity = signInPage(knownEmail = "bob@example.com")
        activity.enterEmail("bob@example.com")
        assertTrue(activity.page() is PasswordSignInFragment)
        activity.type(R.id.passwordEditText, "right-password")
        activity.press(R.id.nextButton)

        assertEquals("bob@example.com", auth.currentUser?.email)
        MainTestHost.waitUntil { activity.screen() == Screen.EMAIL_COMMUNICATIONS }
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndLetsTheUserTryAgain() {
        val activity = signInPage(knownEmail = "carl@example.com")
        activity.enterEmail("carl@example.com")
        activity.type(R.id.passwordEditText, "wrong-password")
        activity.press(R.id.nextButton)

        // The known email must not become the current user after a failed sign-in.
        assertNotEquals("carl@example.com", auth.currentUser?.email)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertTrue(activity.page() is PasswordSignInFragment)
        // The next button is enabled again after the failure, so the user can try another
        // password.
        assertTrue(activity.page().requireView().findViewById<View>(R.id.nextButton).isEnabled)
    }

    @Test
    fun forgotPasswordSendsTheResetMailToTheEmailGiven() {
        val activity = signInPage(knownEmail = "dan@example.com")
        activity.enterEmail("dan@example.com")
        activity.press(R.id.forgotPasswordButton)

        assertEquals(activity.getString(R.string.password_reset_confirmation), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun googleFacebookAndAppleButtonsEndCancelledOnTheSignInPage() {
        val activity = signInPage()
        val page = activity.page()
        activity.press(R.id.googleSignInButton)
        // The Google button starts an activity for a result, and its intent is fed back as
        // cancelled through the page's onActivityResult.
        val google = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.action)
        page.onActivityResult(123, Activity.RESULT_CANCELED, google.intent)
        activity.press(R.id.facebookSignInButton)
        activity.press(R.id.appleSignInButton)

        // Only the latest toast is checked, which follows the last press.
        assertEquals("The web operation was canceled by the user.", ShadowToast.getTextOfLatestToast())
        // Every cancelled route leaves the same page in place.
        assertEquals(page, activity.page())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theSignInPageReadsOnTheDarkSettingsPanel() {
        val activity = signInPage()
        activity.type(R.id.emailEditText, "ann@example.com")
        // The screenshot is decoded back into a bitmap, so pixels behind each text can be sampled.
        val shot = BitmapFactory.decodeFile(Screenshots.capture(activity, File("target/screenshots/sign-in-from-settings.png")).path)

        activity.page().requireView().texts().filter { it !is Button }.forEach { text ->
            val at = IntArray(2).also { text.getLocationInWindow(it) }
            // the page drawn in its padding, left of the text
            val behind = shot.getPixel(at[0] / 2, at[1] + text.height / 2)
            // 4.5 is the minimum WCAG contrast ratio for normal text, and the message names the
            // failing text.
            assertTrue("${text.text}", ColorUtils.calculateContrast(text.currentTextColor, behind) >= 4.5)
        }
    }
}

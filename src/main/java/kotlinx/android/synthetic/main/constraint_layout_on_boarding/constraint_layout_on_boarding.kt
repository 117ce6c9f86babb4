/*
 * Provides typed accessors from a Fragment to views in the onboarding layout. Every read calls
 * requireView().findViewById again, with no caching, so code that uses a view repeatedly can keep
 * it in a local. requireView throws IllegalStateException when the fragment has no view, such as
 * before onCreateView or after onDestroyView. The declared non-null types mean a missing id fails
 * at the read instead of yielding null, and a view of another class fails there with
 * ClassCastException.
 */
package kotlinx.android.synthetic.main.constraint_layout_on_boarding

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.onboarding.OnBoardingConstraintLayout

/**
 * Typed as OnBoardingConstraintLayout so the transition and animation extensions can be called on
 * it directly.
 */
val Fragment.onBoardingContainer: OnBoardingConstraintLayout get() = requireView().findViewById(R.id.onBoardingContainer)
val Fragment.nextPage: ImageView get() = requireView().findViewById(R.id.nextPage)
val Fragment.invisibleButton: ImageView get() = requireView().findViewById(R.id.invisibleButton)
/**
 * Typed as plain View, so only generic View members are available without a cast.
 */
val Fragment.cardViewStartTrial: View get() = requireView().findViewById(R.id.cardViewStartTrial)
val Fragment.subtitle: TextView get() = requireView().findViewById(R.id.subtitle)
val Fragment.trialIntroductoryDescription: TextView get() = requireView().findViewById(R.id.trialIntroductoryDescription)
val Fragment.startTrialButton: TextView get() = requireView().findViewById(R.id.startTrialButton)
val Fragment.trialMoreInfo: View get() = requireView().findViewById(R.id.trialMoreInfo)
val Fragment.trialCharge: View get() = requireView().findViewById(R.id.trialCharge)
val Fragment.trialAlreadySignIn: View get() = requireView().findViewById(R.id.trialAlreadySignIn)
val Fragment.cancelText: TextView get() = requireView().findViewById(R.id.cancelText)
val Fragment.noDataText: TextView get() = requireView().findViewById(R.id.noDataText)
val Fragment.disclaimerTextViewSignIn: TextView get() = requireView().findViewById(R.id.disclaimerTextViewSignIn)
/**
 * Typed as EditText, so callers read and edit its Editable text directly.
 */
val Fragment.emailEditTextSignIn: EditText get() = requireView().findViewById(R.id.emailEditTextSignIn)
val Fragment.emailEditTextRegister: TextView get() = requireView().findViewById(R.id.emailEditTextRegister)
val Fragment.emailEditTextPassword: TextView get() = requireView().findViewById(R.id.emailEditTextPassword)
/**
 * Register-page fields; the suffix on each name marks its page: SignIn, Register or Password.
 */
val Fragment.fullNameEditTextRegister: EditText get() = requireView().findViewById(R.id.fullNameEditTextRegister)
val Fragment.passwordEditTextRegister: EditText get() = requireView().findViewById(R.id.passwordEditTextRegister)
val Fragment.passwordEditTextPassword: EditText get() = requireView().findViewById(R.id.passwordEditTextPassword)
/**
 * Each sign-in, register and password page has its own next button, progress bar, help button and
 * back button, picked by that suffix.
 */
val Fragment.nextButtonSignIn: ImageButton get() = requireView().findViewById(R.id.nextButtonSignIn)
val Fragment.nextButtonRegister: ImageButton get() = requireView().findViewById(R.id.nextButtonRegister)
val Fragment.nextButtonPassword: ImageButton get() = requireView().findViewById(R.id.nextButtonPassword)
val Fragment.progressBarSignIn: ProgressBar get() = requireView().findViewById(R.id.progressBarSignIn)
val Fragment.progressBarRegister: ProgressBar get() = requireView().findViewById(R.id.progressBarRegister)
val Fragment.progressBarPassword: ProgressBar get() = requireView().findViewById(R.id.progressBarPassword)
/**
 * A RecyclerView shows nothing until it has both an adapter and a layout manager.
 */
val Fragment.optionsRecyclerView: RecyclerView get() = requireView().findViewById(R.id.optionsRecyclerView)
val Fragment.helpButtonSignIn: View get() = requireView().findViewById(R.id.helpButtonSignIn)
val Fragment.helpButtonRegister: View get() = requireView().findViewById(R.id.helpButtonRegister)
val Fragment.helpButtonPassword: View get() = requireView().findViewById(R.id.helpButtonPassword)
val Fragment.settingsBackButtonSignIn: View get() = requireView().findViewById(R.id.settingsBackButtonSignIn)
val Fragment.settingsBackButtonRegister: View get() = requireView().findViewById(R.id.settingsBackButtonRegister)
val Fragment.settingsBackButtonPassword: View get() = requireView().findViewById(R.id.settingsBackButtonPassword)
/**
 * A back button without a page suffix, separate from the three per-page ones above.
 */
val Fragment.settingsBackButton: View get() = requireView().findViewById(R.id.settingsBackButton)
val Fragment.forgotPasswordButtonPassword: View get() = requireView().findViewById(R.id.forgotPasswordButtonPassword)
/**
 * Sign-in provider buttons, typed as plain View so any button class in the layout is accepted.
 */
val Fragment.googleSignInButtonOnBoarding: View get() = requireView().findViewById(R.id.googleSignInButtonOnBoarding)
val Fragment.facebookSignInButtonOnBoarding: View get() = requireView().findViewById(R.id.facebookSignInButtonOnBoarding)
val Fragment.appleSignInButtonOnBoarding: View get() = requireView().findViewById(R.id.appleSignInButtonOnBoarding)
/**
 * Help button without a page suffix, separate from the per-page ones.
 */
val Fragment.helpButton: View get() = requireView().findViewById(R.id.helpButton)
val Fragment.privacyButton: View get() = requireView().findViewById(R.id.privacyButton)
val Fragment.termsButton: View get() = requireView().findViewById(R.id.termsButton)
val Fragment.restorePurchaseButton: View get() = requireView().findViewById(R.id.restorePurchaseButton)
val Fragment.reloadButton: View get() = requireView().findViewById(R.id.reloadButton)
val Fragment.continueButton: View get() = requireView().findViewById(R.id.continueButton)

/*
 * Shows an email and password sign-in screen. Tapping next hides the keyboard, shows the progress
 * bar and subscribes to signInAction with the typed email and password. Success calls
 * closeToStatus, and failure shows the error message as a toast. An email given to newInstance
 * travels in the arguments bundle under "pre-filled email" and is copied into the email field in
 * onViewCreated. The forgot-password button asks FirebaseAuth to send a reset email to the stored
 * prefilledEmail value. The subscription is held in disposable and disposed along with the view.
 */
package com.galdazo.actions.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.galdazo.actions.ViewIds.emailEditText
import com.galdazo.actions.ViewIds.forgotPasswordButton
import com.galdazo.actions.ViewIds.helpButton
import com.galdazo.actions.ViewIds.nextButton
import com.galdazo.actions.ViewIds.passwordEditText
import com.galdazo.actions.ViewIds.progressBar
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.util.hideKeyboard
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import mu.KLogging

open class PasswordSignInFragment : SettingsFragment() {

    /**
     * Open so a subclass can swap in another sign-in source. It takes the email, then the
     * password; the Single's value is not used here, only whether it succeeds or fails.
     */
    open val signInAction : (String, String) -> Single<String> = ::signInWithEmailAndPassword

    /**
     * Empty when no email was passed. onViewCreated fills it from the arguments, and it is also
     * the address for the password-reset email.
     */
    protected open var prefilledEmail: String = ""

    /**
     * Holds the latest sign-in subscription. Each tap replaces it.
     */
    private var disposable : Disposable? = null

    override fun getTitle(): String? { return null }

    /**
     * A null message, as from an exception without one, falls back to a fixed text.
     */
    private fun showToast(message: String?) {
        Toast.makeText(
            context,
            message ?: "Something went wrong",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Toggles the busy look: the progress bar shows, the next icon goes fully transparent (alpha 0
     * of 255) and the button is disabled, so a second sign-in can't start until the first ends.
     * Passing false reverses all three.
     */
    private fun applyLoadingState(isLoading:Boolean) {
        requireView().findViewById<ProgressBar>(progressBar).visibility = if (isLoading)
            View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(nextButton).imageAlpha = if (isLoading)
            0 else 255
        requireView().findViewById<ImageButton>(nextButton).isEnabled = !isLoading
    }

    private fun readEmail(): String
        = requireView().findViewById<TextView>(emailEditText).text.toString()

    private fun readPassword(): String
        = requireView().findViewById<EditText>(passwordEditText).text.toString()

    /**
     * Disposing here stops a late result from calling applyLoadingState, whose requireView would
     * throw once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_membership_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or a missing key both give an empty string.
        prefilledEmail = arguments?.getString("pre-filled email", "") ?: ""

        // A blank value such as "   " leaves the field as the layout set it.
        if (!prefilledEmail.isBlank())
            requireView().findViewById<TextView>(emailEditText).text = prefilledEmail

        requireView().findViewById<Button>(helpButton).setOnClickListener {
            openUrl(resources.getString(R.string.sign_in_help_url))
        }

        requireView().findViewById<ImageButton>(nextButton).setOnClickListener {
            // context!! throws if the fragment is detached when the tap arrives.
            hideKeyboard(context!!, view)

            applyLoadingState(true)

            // The email is passed first and the password second, matching signInAction's parameter
            // order.
            disposable = signInAction(readEmail(), readPassword()).subscribe(
                {
                    applyLoadingState(false)
                    closeToStatus()
                },
                { error ->
                    applyLoadingState(false)
                    showToast(error.message)
                }
            )
        }

        requireView().findViewById<Button>(forgotPasswordButton).setOnClickListener {
            // Each outcome shows a long toast whose text comes from string resources.
            FirebaseAuth.getInstance().sendPasswordResetEmail(prefilledEmail).addOnCompleteListener { task ->
                val toastMessage = if (task.isSuccessful)
                        resources.getString(R.string.password_reset_confirmation)
                    else
                        resources.getString(R.string.password_reset_error)
                Toast.makeText(
                    context,
                    toastMessage,
                    Toast.LENGTH_LONG
                ).show()
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same key that newInstance uses for the arguments.
        outState.putString("pre-filled email", prefilledEmail)
    }

    companion object Factory : KLogging() {
        /**
         * Puts the email in the arguments, which the framework keeps when it re-creates the
         * fragment, so onViewCreated can prefill it again.
         */
        fun newInstance(email: String) = PasswordSignInFragment().apply {
            arguments = Bundle().apply {
                putString("pre-filled email", email)
            }
        }
    }

}

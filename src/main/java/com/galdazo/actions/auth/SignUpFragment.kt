/*
 * Shows a sign-up screen with email, full name and password fields. Tapping next hides the
 * keyboard, shows the progress bar and subscribes to signUpAction. On completion it calls
 * closeToStatus, and on error it shows the message as a toast. An email given to newInstance is
 * carried in the arguments under "pre-filled email" and is copied into the email field when not
 * blank. The pending subscription is kept in disposable and disposed with the view, and the help
 * button opens the sign-in help URL from resources.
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
import com.galdazo.actions.ViewIds.emailEditText
import com.galdazo.actions.ViewIds.fullNameEditText
import com.galdazo.actions.ViewIds.helpButton
import com.galdazo.actions.ViewIds.nextButton
import com.galdazo.actions.ViewIds.passwordEditText
import com.galdazo.actions.ViewIds.progressBar
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.util.hideKeyboard
import io.reactivex.Completable
import mu.KLogging
import io.reactivex.disposables.Disposable

open class SignUpFragment : SettingsFragment() {

    /**
     * Takes email, password and full name in that order. It returns a Completable, so only
     * completion or an error comes back.
     */
    open val signUpAction : (String, String, String) -> Completable = ::registerWithEmail
    /**
     * Set on each next tap and disposed in onDestroyView, so the latest request's callbacks don't
     * reach a destroyed view.
     */
    private var disposable : Disposable? = null

    protected open var prefilledEmail: String = ""

    override fun getTitle(): String? { return null }

    private fun showToast(message: String?) {
        Toast.makeText(
            context,
            message ?: "Something went wrong",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * While loading, the next icon is hidden (alpha 0) and the button is disabled, so a second
     * registration can't start. Passing false restores alpha 255 and re-enables the button.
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

    private fun readFullName(): String
        = requireView().findViewById<EditText>(fullNameEditText).text.toString()

    private fun readPassword(): String
        = requireView().findViewById<EditText>(passwordEditText).text.toString()

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_membership_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or a missing key yields "", which leaves the email field untouched.
        prefilledEmail = arguments?.getString("pre-filled email", "") ?: ""

        if (!prefilledEmail.isBlank())
            requireView().findViewById<TextView>(emailEditText).text = prefilledEmail

        requireView().findViewById<ImageButton>(nextButton).setOnClickListener {
            hideKeyboard(context!!, view)

            applyLoadingState(true)

            // readPassword is passed before readFullName here, matching signUpAction's parameter
            // order rather than the order the readers are declared in.
            disposable = signUpAction(readEmail(), readPassword(), readFullName()).subscribe(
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

        requireView().findViewById<Button>(helpButton).setOnClickListener {
            openUrl(resources.getString(R.string.sign_in_help_url))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key as the arguments bundle.
        outState.putString("pre-filled email", prefilledEmail)
    }

    companion object Factory : KLogging() {
        /**
         * Puts the email in the arguments so onViewCreated can prefill it, also after the
         * framework re-creates the fragment.
         */
        fun newInstance(email: String) = SignUpFragment().apply {
            arguments = Bundle().apply {
                putString("pre-filled email", email)
            }
        }
    }

}

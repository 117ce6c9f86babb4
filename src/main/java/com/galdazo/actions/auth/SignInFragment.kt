/*
 * A sign-in screen that offers email, Google, Facebook and Apple sign-in, where each flow is
 * reached through an open function property that a subclass can replace. Email and Apple flows
 * start from button clicks as Rx chains held in one CompositeDisposable, which onDestroyView
 * clears. Google results come back through onActivityResult: callbackManager sees them first, then
 * authResultHandler turns them into a credential to sign in with. The Facebook status stream is
 * subscribed once the view exists. Failures show a toast and clear the loading state.
 */
package com.galdazo.actions.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.AuthCredential
import com.jakewharton.rxbinding2.view.RxView
import com.galdazo.actions.App
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.util.hideKeyboard
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

open class SignInFragment(val fromSettings: Boolean = true) : SettingsFragment() {

    /**
     * Reads the field on each access; requireView throws outside the span between onCreateView and
     * onDestroyView.
     */
    val email: String get() = requireView().findViewById<EditText>(ViewIds.emailEditText).text.toString()

    /**
     * Cleared rather than disposed in onDestroyView, so the same composite still accepts
     * subscriptions when onViewCreated runs again for a new view.
     */
    var disposables = CompositeDisposable()
        private set

    private fun showToast(message: String?) {
        // Uses the application context, so a toast can show without the fragment being attached; a
        // null message falls back to the generic text.
        Toast.makeText(App.requireContext(), message ?: "Something went wrong", Toast.LENGTH_LONG).show()
    }

    /**
     * While loading, the next button's image goes fully transparent and the button is disabled, so
     * a second tap cannot start another email request.
     */
    private fun updateLoadingState(loading: Boolean) {
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = if (loading) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(ViewIds.nextButton).imageAlpha = if (loading) 0 else 255
        requireView().findViewById<ImageButton>(ViewIds.nextButton).isEnabled = !loading
    }

    override fun getTitle(): String? = null

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    /**
     * Defaults point at top-level functions; being open lets a subclass swap any flow without
     * touching the click wiring below.
     */
    open val signInOrUp: (String, SignInFragment, Boolean) -> Completable = ::routeEmailSignIn
    open val googleSignInAction: (String, SignInFragment) -> Unit = ::launchGoogleSignIn
    open val facebookSignInAction: (String, SignInFragment) -> Unit = ::logInWithFacebook
    open val credentialSignInAction: (AuthCredential) -> Single<String> = ::signInWithCredential
    open val authResultHandler: (Int, Int, Intent?) -> AuthCredential? = ::credentialFromGoogleResult

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_membership_sign_in, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        (callbackManager).onActivityResult(requestCode, resultCode, data)

        // A null credential means the handler did not turn this result into one, and nothing
        // further happens here.
        authResultHandler(requestCode, resultCode, data)?.let {
            credentialSignInAction(it).subscribe(
                {
                    // Google sign-in returns to settings when opened from there, otherwise it
                    // closes to the account screen.
                    if (fromSettings) {
                        popToSettings()
                    }
                    else {
                        closeToAccount()
                    }
                },
                {
                    showToast(it.message)
                    // Only the error path resets loading, since success navigates away.
                    updateLoadingState(false)
                }
            )
        }
    }


    /**
     * Built at construction, before any view exists; it is subscribed in onViewCreated.
     */
    open val facebookAuthStatus: Observable<String> = facebookLoginToken()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        updateLoadingState(false)

        requireView().findViewById<Button>(ViewIds.helpButton).setOnClickListener { openUrl(resources.getString(R.string.sign_in_help_url)) }

        requireView().findViewById<TextView>(ViewIds.disclaimerTextView).movementMethod = LinkMovementMethod.getInstance()

        requireView().findViewById<ImageButton>(ViewIds.nextButton).setOnClickListener {

            hideKeyboard(context!!, view)

            updateLoadingState(true)

            signInOrUp(email, this, fromSettings)
                .subscribe(
                    {
                        // Success only resets loading; any navigation is left to signInOrUp, which
                        // receives this fragment and fromSettings.
                        updateLoadingState(false)
                    },
                    {
                        showToast(it.message)
                        updateLoadingState(false)
                    }
                )
                .addTo(disposables)
        }

        requireView().findViewById<Button>(ViewIds.googleSignInButton).setOnClickListener {
            googleSignInAction(email, this)
        }

        requireView().findViewById<Button>(ViewIds.facebookSignInButton).setOnClickListener {
            facebookSignInAction(email, this)
        }

        // Each tap starts a new Apple sign-in. An error shows a toast, then onErrorResumeNext
        // completes the whole click stream, so later taps are not observed until onViewCreated
        // runs again.
        RxView.clicks(requireView().findViewById<Button>(ViewIds.appleSignInButton))
            .flatMap {
                startAppleSignIn(activity as Activity)
            }
            .doOnError { showToast(it.message) }
            .onErrorResumeNext(Observable.empty())
            .subscribe {
                // Apple success always pops to settings, whatever fromSettings is.
                popToSettings()
            }
            .addTo(disposables)

        // adjust button alpha in response to touch on Google Sign Up button
        RxView.touches(requireView().findViewById<Button>(ViewIds.googleSignInButton)){
            requireView().findViewById<Button>(ViewIds.googleSignInButton).alpha =
                when (it.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        0.33f
                    }
                    else -> 1f
                }
            // The predicate does its work as a side effect and returns false. The touch is left
            // unconsumed for the button's click listener, and nothing reaches the empty subscribe.
            false
        }
            .subscribe()
            .addTo(disposables)

        // adjust button alpha in response to touch on Apple Sign Up button
        RxView.touches(requireView().findViewById<Button>(ViewIds.appleSignInButton)){
            requireView().findViewById<Button>(ViewIds.appleSignInButton).alpha =
                when (it.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        0.33f
                    }
                    else -> 1f
                }
            // Left unconsumed here too, so the Apple click stream above still receives taps.
            false
        }
            .subscribe()
            .addTo(disposables)

        // adjust button alpha in response to touch on Facebook Sign Up button
        RxView.touches(requireView().findViewById<Button>(ViewIds.facebookSignInButton)){
            requireView().findViewById<Button>(ViewIds.facebookSignInButton).alpha =
                when (it.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        0.33f
                    }
                    else -> 1f
                }
            // Unconsumed, so the Facebook click listener set above still fires.
            false
        }
            .subscribe()
            .addTo(disposables)

        // Each emitted value pops to settings. An error shows a toast and ends the stream, like
        // the Apple chain.
        facebookAuthStatus
            .doOnError {
                showToast(it.message)
            }
            .onErrorResumeNext(Observable.empty())
            .subscribe {
                popToSettings()
            }
            .addTo(disposables)
    }
}

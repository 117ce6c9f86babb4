/*
 * Runs the onboarding flow as a sequence of OnboardingStep pages, and every page change goes
 * through pagePublisher. Buttons, sign-in results and purchases push a step. subscribeToPages
 * combines the replayed page stream with the user id, waits pageDelayMillis, then animates
 * onBoardingContainer and records currentPage. Back presses and the next button work out their
 * targets from currentPage, which this class writes only inside that page subscription.
 * Subscriptions follow the lifecycle: page, subtitle, membership and hidden-button streams run
 * from onResume to onPause, the purchase until onStop, and view-bound click and sign-in streams
 * until onDestroyView. freshInstallCheck decides trial eligibility, what back does at the first
 * step, and whether finishing clears the fresh flag.
 */
package com.galdazo.actions.ui.onboarding

import android.animation.AnimatorInflater
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.text.BidiFormatter
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jakewharton.rxbinding2.view.RxView
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.auth.MembershipOption
import com.galdazo.actions.auth.MembershipOptionsAdapter
import com.galdazo.actions.auth.OnOptionSelectedListener
import com.galdazo.actions.auth.SkuId
import com.galdazo.actions.auth.callbackManager
import com.galdazo.actions.auth.credentialFromGoogleResult
import com.galdazo.actions.auth.playMembershipOptions
import com.galdazo.actions.auth.startAppleSignIn
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.Optional
import com.galdazo.actions.sync.userIdConnectableFlowable
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.onboarding.OnboardingAuth.launchGoogleSignIn
import com.galdazo.actions.ui.onboarding.OnboardingAuth.loginWithFacebook
import com.galdazo.actions.ui.onboarding.OnboardingAuth.observePlayPurchases
import com.galdazo.actions.ui.onboarding.OnboardingAuth.pagePublisher
import com.galdazo.actions.ui.onboarding.OnboardingAuth.registerWithEmail
import com.galdazo.actions.ui.onboarding.OnboardingAuth.signInWithCredential
import com.galdazo.actions.ui.onboarding.OnboardingAuth.signInWithEmail
import com.galdazo.actions.ui.onboarding.OnboardingAuth.signInWithEmailAndPassword
import com.galdazo.actions.ui.onboarding.OnboardingContent.bindMembershipSubtitle
import com.galdazo.actions.ui.onboarding.transitions.showNetworkMessage
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.hideKeyboard
import com.galdazo.actions.util.showToast
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.constraint_layout_on_boarding.*
import org.threeten.bp.Clock
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/**
 * A getter, so getAppContext() is called again on every access rather than cached when the file
 * loads.
 */
private val appContext: Context get() = getAppContext()

/**
 * Acts as the SettingsFragment for onboarding and receives membership option picks from
 * optionsAdapter, which is constructed with this fragment as its OnOptionSelectedListener.
 */
open class OnBoardingFragment : SettingsFragment(), OnOptionSelectedListener {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    // Set by updateTrialPage each time START_TRIAL is shown. It is read by next(), by the hidden
    // button and by the ACCOUNT_CHECK branch to choose between TRIAL_OPTIONS and THANK_YOU.
    protected open var trialEligible: Boolean = false
    // Holds the running purchase from purchaseSubscription. It is disposed before each new
    // purchase and in onStop, so at most one purchase result is handled.
    private var registerDisposable: Disposable? = null
    private var membershipDisposable: Disposable? = null
    private var subtitleDisposable: Disposable? = null
    private var trialDisposable: Disposable? = null
    private var pageDisposable: Disposable? = null
    private var nextPageDisposable: Disposable? = null

    // The page last applied by the page subscription, not the page most recently published. During
    // the pageDelayMillis wait it still names the page on screen.
    var currentPage: OnboardingStep = OnboardingStep.INITIAL

    // Every page change, including ones caused by a user id change, reaches the UI this many
    // milliseconds after it is published.
    protected open val pageDelayMillis: Long = 1000L
    // These open function-typed properties are the seams through which sign-in, purchase and
    // fresh-install behaviour is called. Overriding one changes that behaviour without touching
    // the flow.
    open val freshInstallCheck: (Context) -> Boolean = OnboardingContent::isFreshDataFlag
    open val getStartTrialAction: () -> Context? = { OnboardingContent.clearFreshDataFlag(this) }
    private val optionsAdapter = MembershipOptionsAdapter(this)
    open val playMembershipOptionsAction: (Activity) -> Observable<List<MembershipOption>> =
        ::playMembershipOptions
    // Connected at construction and replaying one item, so each new subscriber from onResume first
    // gets the latest page. WELCOME comes first until pagePublisher emits. LATEST drops older
    // pages if the consumer falls behind.
    open val pageFlowable: ConnectableFlowable<OnboardingStep> = pagePublisher
        .toFlowable(BackpressureStrategy.LATEST)
        .startWith(OnboardingStep.WELCOME)
        .replay(1)
        .apply { connect() }
    // Paired with pageFlowable in subscribeToPages. No page is applied until this has emitted at
    // least once, and each new user id re-emits the current page.
    protected open val userIdPublisher: ConnectableFlowable<Optional<String>> =
        userIdConnectableFlowable
    // Takes the typed email, this fragment and a callback. The callback receives an email to
    // remember and the step to show next, and the returned Completable reports when the attempt
    // ends.
    open val firebaseAuthenticate: (String, Fragment, (String, OnboardingStep) -> Unit) -> Completable =
        ::signInWithEmail
    open val googleSignInAction: (String, Fragment) -> Unit = ::launchGoogleSignIn
    open val facebookSignInAction: (String, Fragment) -> Unit = ::loginWithFacebook
    open val firebaseSignInCredential: (AuthCredential) -> Single<String> =
        ::signInWithCredential
    // Turns an activity result into a credential, or null when the result is not one it
    // recognises. Null makes onActivityResult skip the credential sign-in.
    open val authActivityResult: (Int, Int, Intent?) -> AuthCredential? = ::credentialFromGoogleResult
    open val facebookAuthStatus: Observable<String> = OnboardingAuth.observeFacebookToken()
    val disposables = CompositeDisposable()
    private val firebaseSignInEmail: (String, String) -> Single<String> =
        ::signInWithEmailAndPassword
    private val firebaseCreateUser: (String, String, String) -> Completable =
        ::registerWithEmail
    // Filled by the sign-in callback. It pre-fills the register and password email fields and is
    // the address the forgot-password button sends its reset to; it stays empty until that
    // callback runs.
    protected open var pendingEmail: String = ""
    // Only when the install is not fresh does back from here ask the host to show email
    // communications. This needs the host activity to be a MainActivity and does nothing once the
    // fragment has no context.
    override fun getBackAction(): () -> Unit = {
        context?.let { context ->
            if (!freshInstallCheck(context)) {
                (activity as MainActivity).showEmailCommunications()
            }
        }
    }

    // Read from the sign-in page field at call time. Both the email check and the password page's
    // sign-in use it, so the view must still exist.
    val emailSignIn: String
        get() = emailEditTextSignIn.text.toString()

    /**
     * The next-button subscription comes from onViewCreated and ends with the view, at the latest
     * here.
     */
    override fun onDestroy() {
        super.onDestroy()
        nextPageDisposable?.dispose()
        nextPageDisposable = null
    }

    /**
     * The click, touch and sign-in subscriptions made with the views end with them.
     */
    override fun onDestroyView() {
        // clear() keeps the composite usable, so the subscriptions the next onViewCreated adds are
        // not disposed on arrival.
        super.onDestroyView()
        nextPageDisposable?.dispose()
        disposables.clear()
    }

    // Stops the four streams that onResume starts and nulls them, so onResume can recreate them
    // cleanly on the next resume.
    override fun onPause() {
        super.onPause()
        pageDisposable?.dispose()
        pageDisposable = null
        subtitleDisposable?.dispose()
        subtitleDisposable = null
        membershipDisposable?.dispose()
        membershipDisposable = null
        trialDisposable?.dispose()
        trialDisposable = null
    }

    override fun onResume() {
        super.onResume()
        // Each stream is disposed before it is replaced, so at most one subscription of each kind
        // is live even if onResume runs without a matching onPause.
        pageDisposable?.dispose()
        pageDisposable = subscribeToPages()
        subtitleDisposable?.dispose()
        subtitleDisposable = bindMembershipSubtitle(appContext, subtitle)
        membershipDisposable?.dispose()
        membershipDisposable = loadMembershipOptions()

        // The hidden skip button is only wired on a fresh install. On other installs it stays
        // inert.
        if (freshInstallCheck(appContext)) {
            trialDisposable?.dispose()
            trialDisposable = observeInvisibleButton()
        }
    }

    override fun onStop() {
        super.onStop()
        // The purchase outlives onPause and ends only here, so a result that arrives while the
        // fragment is paused but still started is still handled.
        registerDisposable?.dispose()
        registerDisposable = null
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.constraint_layout_on_boarding, container, false)
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to callbackManager first. After that, authActivityResult decides
        // whether it carries a credential to sign in with.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        authActivityResult(requestCode, resultCode, data)?.let {
            // On success this logs a login event and moves to THANK_YOU. On failure it shows the
            // error and clears the sign-in spinner that the email flow may have set.
            firebaseSignInCredential(it)
                    .doOnSuccess {
                        firebaseAnalytics?.logEvent("login", null)
                        pagePublisher.onNext(OnboardingStep.THANK_YOU)
                    }
                    .subscribe({ }, {
                        showError(it.message)
                        setSignInLoading(false)
                    })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    // Back from a page whose back() is INITIAL leaves onboarding: it finishes the activity on a
    // fresh install and otherwise pops this fragment.
    fun handleBackPress() {
        if (currentPage.back() == OnboardingStep.INITIAL) {
            if (freshInstallCheck(appContext)) {
                activity?.finish()
            } else {
                close()
            }
        } else {
            // THANK_YOU only logs completion and stays put. TRIAL_OPTIONS and PASSWORD jump to
            // fixed pages. Anything else goes to back(), or to INITIAL when back() returns null.
            when (currentPage) {
                OnboardingStep.THANK_YOU -> firebaseAnalytics?.logEvent("tutorial_complete", null)
                OnboardingStep.TRIAL_OPTIONS -> pagePublisher.onNext(OnboardingStep.START_TRIAL)
                OnboardingStep.PASSWORD -> pagePublisher.onNext(OnboardingStep.SIGN_IN)
                else -> {
                    val previous = currentPage.back()
                    pagePublisher.onNext(previous ?: OnboardingStep.INITIAL)
                }
            }
        }
    }

    open fun observeNextPage() {
        // throttleFirst passes the first tap in each 500 ms window. next() is computed from
        // currentPage, which has not changed yet while the 1000 ms page delay is still pending.
        nextPageDisposable =
                RxView.clicks(nextPage)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .throttleFirst(500,
                                TimeUnit.MILLISECONDS)
                        .subscribe {
                            val next = currentPage.next(trialEligible)
                            pagePublisher.onNext(next ?: OnboardingStep.INITIAL)
                        }
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Logged on every view creation, including a recreated view.
        firebaseAnalytics?.logEvent("tutorial_begin", null)
        observeNextPage()
        // Passing this fragment as the lifecycle owner makes the dispatcher enable the callback
        // only while the fragment is started and drop it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this,
                object :
                        OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() = handleBackPress()
                })
        setupTrialViews()
        setupSignInButtons()
        setupRegisterPage(view)
        setupPasswordPage(view)
        setupHelpAndContinueButtons()
    }

    private fun setupTrialViews() {
        trialMoreInfo.setOnClickListener {
            openUrl(resources.getString(R.string.membership_help_url))
        }
        cardViewStartTrial.apply {
            setOnClickListener {
                // Asks for ACCOUNT_CHECK. The page subscription then either moves on by user id
                // and trial eligibility or shows the network message.
                pagePublisher.onNext(OnboardingStep.ACCOUNT_CHECK)
            }
            stateListAnimator =
                    AnimatorInflater.loadStateListAnimator(
                            context,
                            R.animator.start_trial_button_animator
                    )
        }
    }

    private fun setupSignInButtons() {

        helpButtonSignIn.setOnClickListener {
            openUrl(resources.getString(R.string.sign_in_help_url))
        }
        settingsBackButtonSignIn.setOnClickListener { pagePublisher.onNext(OnboardingStep.START_TRIAL) }
        disclaimerTextViewSignIn.movementMethod = LinkMovementMethod.getInstance()
        // Shows the spinner and disables the button until the Completable ends. The callback may
        // move to REGISTER or PASSWORD first, pre-filling that page's email field when the
        // returned email is not blank.
        nextButtonSignIn.setOnClickListener { pageView ->
            hideKeyboard(context!!, pageView)
            setSignInLoading(true)
            firebaseAuthenticate(
                            emailSignIn,
                            this) { pendingEmailAction: String, onBoardingPage: OnboardingStep ->
                        pendingEmail = pendingEmailAction
                        if (onBoardingPage == OnboardingStep.REGISTER) {
                            if (pendingEmail.isNotBlank()) {
                                emailEditTextRegister.text = pendingEmail
                            }
                        } else if (onBoardingPage == OnboardingStep.PASSWORD && pendingEmail.isNotBlank()) {
                            emailEditTextPassword.text = pendingEmail
                        }
                        pagePublisher.onNext(onBoardingPage)
                    }
                    .subscribe(
                            {
                                setSignInLoading(false)
                            },
                            {
                                showError(it.message)
                                setSignInLoading(false)
                            }
                    )
                    .addTo(disposables)
        }
        // Google and Facebook only start their flows here. Facebook's outcome returns through
        // facebookAuthStatus; Google's returns through onActivityResult.
        googleSignInButtonOnBoarding.setOnClickListener {
            googleSignInAction(emailSignIn, this)
        }
        facebookSignInButtonOnBoarding.setOnClickListener {
            facebookSignInAction(emailSignIn, this)
        }

        // doOnError shows the message, then onErrorResumeNext ends that sign-in instead of passing
        // the error to subscribe, so the button keeps taking taps.
        RxView.clicks(appleSignInButtonOnBoarding)
                .flatMap { startAppleSignIn(activity as Activity)
                        .doOnError { showError(it.message) }
                        .onErrorResumeNext(Observable.empty()) }
                .subscribe({
                    firebaseAnalytics?.logEvent("login", null)
                    pagePublisher.onNext(OnboardingStep.THANK_YOU)
                }, {
                    showError(it.message)
                    setSignInLoading(false)
                })
                .addTo(disposables)

        // Dim the sign-in buttons while they are pressed
        RxView.touches(googleSignInButtonOnBoarding) {
            // The lambda is the touch predicate. It sets alpha to 0.33 while the finger is down or
            // moving and to 1.0 on any other action, such as up or cancel.
            googleSignInButtonOnBoarding.alpha =
                    when (it.action) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE -> 0.33F
                        else ->
                            1.0F
                    }
            // Returning false leaves the event unconsumed, so the button still gets its own press
            // and click handling.
            false
        }.subscribe().addTo(disposables)

        RxView.touches(appleSignInButtonOnBoarding) {
            appleSignInButtonOnBoarding.alpha =
                    when (it.action) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE -> 0.33F
                        else ->
                            1.0F
                    }
            false
        }.subscribe().addTo(disposables)

        RxView.touches(facebookSignInButtonOnBoarding) {
            facebookSignInButtonOnBoarding.alpha =
                    when (it.action) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE -> 0.33F
                        else ->
                            1.0F
                    }
            false
        }.subscribe().addTo(disposables)

        // Each value moves to THANK_YOU. An error is shown and then ends this stream quietly, so
        // later Facebook sign-ins are no longer observed until the view is recreated.
        facebookAuthStatus
                .doOnError { showError(it.message) }
                .onErrorResumeNext(Observable.empty())
                .subscribe {
                    pagePublisher.onNext(OnboardingStep.THANK_YOU)
                }
                .addTo(disposables)
    }

    // Builds the line shown under the options. The price goes into the monthly or yearly renewal
    // string, and that result plus the cancel-anytime text go into the combined resource. Picking
    // an option is what makes continue clickable and fully opaque here.
    override fun onOptionSelected(option: MembershipOption) {
        val cancelAnytime = resources.getString(R.string.membership_options_cancel_anytime)
        val billedAt =
                if (SkuId.isMonthly(option.sku)) {
                    resources.getString(R.string.membership_options_renews_monthly)
                } else {
                    resources.getString(R.string.membership_options_renews_yearly)
                }

        val billText = String.format(billedAt, option.price)
        cancelText.text =
                resources.getString(
                        R.string.membership_options_cancel_renews,
                        cancelAnytime,
                        billText
                )

        continueButton.isClickable = true
        continueButton.alpha = 1F
    }

    private fun getRegisterEmail(): String {
        return emailEditTextRegister.text.toString()
    }

    private fun getRegisterFullName(): String {
        return fullNameEditTextRegister.text.toString()
    }

    private fun getPasswordInput(): String {
        return passwordEditTextPassword.text.toString()
    }

    private fun getRegisterPassword(): String {
        return passwordEditTextRegister.text.toString()
    }

    // Hidden button that skips to the next page
    private fun observeInvisibleButton(): Disposable {
        // Skips forward exactly like the next button, but with a 1500 ms throttle window.
        return RxView.clicks(invisibleButton)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .throttleFirst(1500,
                        TimeUnit.MILLISECONDS)
                .subscribe {
                    val next = currentPage.next(trialEligible)
                    pagePublisher.onNext(next ?: OnboardingStep.INITIAL)
                }
    }

    private fun loadMembershipOptions(): Disposable {
        // An empty list hides the options and shows the reload button and no-data text; a
        // non-empty list does the reverse. Either way the adapter gets the list. An error only
        // toasts and logs, leaving visibility as it was.
        return playMembershipOptionsAction(activity as Activity).subscribe({ options ->
            val isEmpty = options.isEmpty()
            optionsRecyclerView.visibility = (if (isEmpty) View.INVISIBLE else View.VISIBLE)
            reloadButton.visibility = (if (isEmpty) View.VISIBLE else View.INVISIBLE)
            noDataText.visibility = (if (isEmpty) View.VISIBLE else View.INVISIBLE)
            optionsAdapter.updateOptions(options)
        }, {
            showToast(appContext, it.message ?: "")
            Crashlytics.log(Log.ERROR, "MEMBERSHIP", "Error listing membership options $it")
        })
    }

    override fun getTitle(): String = resources.getString(R.string.getting_started)

    private fun showNonTrialDescription() {
        trialIntroductoryDescription.text =
                getString(R.string.trial_description_non_plural)
        startTrialButton.text = getString(R.string.trial_start_free_trial)
        trialMoreInfo.visibility = View.VISIBLE
        trialCharge.visibility = View.VISIBLE
    }

    private fun showTrialDescription() {
        // The date shown is today plus 7 days in the device's default zone, formatted in the
        // locale's short style.
        val clock = Clock.systemDefaultZone()
        val localDatePlusWeek = LocalDate.now(clock).plusDays(7)
        val dateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        val newDate: String = dateTimeFormatter.format(localDatePlusWeek)
        // unicodeWrap keeps the date readable inside right-to-left text. The raw date is still
        // searched for below, since it sits unchanged between any added marks.
        val introText =
                String.format(
                        getString(R.string.trial_description_non_plural_gs),
                        BidiFormatter.getInstance().unicodeWrap(newDate)
                )
        val spannable = SpannableString(introText)
        val index = introText.indexOf(newDate)
        // -1 means the translated string has no date placeholder. The backup text then gets the
        // date appended and colored as its last characters; for example, 30 characters of backup
        // text plus an 8-character date colors positions 30 to 38.
        if (index == -1) {
            // Fall back to appending the date when the translation does not contain it
            val introBackupText =
                    getString(R.string.trial_description_non_plural_gs_backup) + newDate
            val backupSpannable =
                    SpannableString(
                            introBackupText
                    )
            backupSpannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#4B9BB8")),
                    introBackupText.length - newDate.length,
                    introBackupText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            trialIntroductoryDescription.text = backupSpannable
        } else {
            // Only the date's characters get the accent color: from index up to index plus the
            // date length, exclusive at both ends.
            spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#4B9BB8")),
                    index,
                    index + newDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            trialIntroductoryDescription.text = spannable
        }
        // The trial layout hides the more-info link and the charge text that the non-trial layout
        // shows.
        startTrialButton.text = getString(R.string.trial_start_free_trial_gs)
        trialMoreInfo.visibility = View.GONE
        trialCharge.visibility = View.GONE
    }

    private fun updateTrialPage() {
        // Eligible only when the install is fresh and the remote flag is false. A fresh install
        // with mds_trial true gets the non-trial text, and so does a non-fresh install.
        trialEligible =
                freshInstallCheck(appContext) && !isTrialEnabled()
        if (trialEligible) {
            showTrialDescription()
        } else showNonTrialDescription()
    }

    protected open fun isTrialEnabled(): Boolean {
        // Reads the remote value as currently activated; an absent key reads as false.
        return FirebaseRemoteConfig.getInstance().getBoolean("mds_trial")
    }

    private fun showError(message: String?) {
        // A null error message falls back to the generic text.
        Toast.makeText(context, message ?: "Something went wrong", Toast.LENGTH_LONG).show()
    }

    private fun setupPasswordPage(view: View) {
        // Button back in password page
        settingsBackButtonPassword.setOnClickListener { pagePublisher.onNext(OnboardingStep.SIGN_IN) }
        helpButtonPassword.setOnClickListener {
            openUrl(resources.getString(R.string.sign_in_help_url))
        }

        nextButtonPassword.setOnClickListener {
            hideKeyboard(context!!, view)
            setPasswordLoading(true)
            // Only an empty field is rejected; whitespace-only input is sent to sign-in.
            if (getPasswordInput().isEmpty()) {
                Toast.makeText(appContext, "Password can't be blank.", Toast.LENGTH_LONG)
                        .show()
                setPasswordLoading(false)
            } else {
                // The email comes from the sign-in page field, not the password page's own field.
                // Success moves to THANK_YOU and failure shows the error, with the spinner cleared
                // in both cases.
                firebaseSignInEmail(emailSignIn, getPasswordInput())
                        .subscribe(
                                {
                                    setPasswordLoading(false)
                                    pagePublisher.onNext(OnboardingStep.THANK_YOU)
                                },
                                {
                                    setPasswordLoading(false)
                                    showError(it.message)
                                }
                        )
            }
        }
        forgotPasswordButtonPassword.setOnClickListener {
            val auth = FirebaseAuth.getInstance()
            // Sends the reset to pendingEmail, the address the sign-in callback stored, and toasts
            // success or failure from the task result.
            auth.sendPasswordResetEmail(pendingEmail)
                    .addOnCompleteListener { task ->
                        val resultText = if (task.isSuccessful) {
                            resources.getString(R.string.password_reset_confirmation)
                        } else {
                            resources.getString(R.string.password_reset_error)
                        }
                        Toast.makeText(context, resultText, Toast.LENGTH_LONG).show()
                    }
        }
    }

    private fun setupRegisterPage(view: View) {
        // Button back in register page
        settingsBackButtonRegister.setOnClickListener { pagePublisher.onNext(OnboardingStep.SIGN_IN) }
        nextButtonRegister.setOnClickListener {
            hideKeyboard(context!!, view)
            setRegisterLoading(true)
            // All three fields are read at tap time. Success moves to THANK_YOU and failure shows
            // the error, with the spinner cleared in both cases. The subscription is tied to the
            // view through disposables.
            firebaseCreateUser(
                            getRegisterEmail(),
                            getRegisterPassword(),
                            getRegisterFullName()
                    )
                    .subscribe(
                            {
                                setRegisterLoading(false)
                                pagePublisher.onNext(OnboardingStep.THANK_YOU)
                            },
                            {
                                setRegisterLoading(false)
                                showError(it.message)
                            }
                    )
                    .addTo(disposables)
        }

        helpButtonRegister.setOnClickListener {
            openUrl(resources.getString(R.string.sign_in_help_url))
        }
    }

    private fun setupHelpAndContinueButtons() {
        helpButton.setOnClickListener {
            openUrl(resources.getString(R.string.membership_help_url))
        }
        // help menu
        privacyButton.setOnClickListener {
            openUrl(resources.getString(R.string.privacy_url))
        }
        termsButton.setOnClickListener {
            openUrl(resources.getString(R.string.terms_url))
        }
        continueButton.setOnClickListener {
            // Continue works only after an option is selected in the adapter; otherwise it shows a
            // toast.
            val selectedSku = optionsAdapter.getSelectedSku()
            if (selectedSku != null) {
                purchaseSubscription(selectedSku)
            } else {
                Toast.makeText(appContext, "Nothing selected.", Toast.LENGTH_SHORT).show()
            }
        }

        settingsBackButton.setOnClickListener { pagePublisher.onNext(OnboardingStep.START_TRIAL) }
        // This button gives sign-in guidance only; it starts no restore.
        restorePurchaseButton.setOnClickListener {
            Toast.makeText(
                            activity!!,
                            "Please sign in to restore purchases.",
                            Toast.LENGTH_SHORT
                    )
                    .show()
        }

        // Reload replaces any pending options request, so a late result from the earlier one
        // cannot overwrite the new one.
        reloadButton.setOnClickListener {
            membershipDisposable?.dispose()
            membershipDisposable = loadMembershipOptions()
        }

        optionsRecyclerView.let {
            it.layoutManager = LTRLinearLayoutManager(it.context)
            it.adapter = optionsAdapter

            // The list starts hidden and appears only when loadMembershipOptions receives a
            // non-empty list.
            it.visibility = View.INVISIBLE
        }
        trialAlreadySignIn
                .setOnClickListener {
                    pagePublisher.onNext(OnboardingStep.SIGN_IN)
                }
    }

    private fun purchaseSubscription(selectedSku: String) {
        // Only the newest purchase is observed. Success moves to THANK_YOU; failure toasts and
        // logs but leaves the page in place.
        registerDisposable?.dispose()
        registerDisposable =
                observePlayPurchases(
                                selectedSku,
                                activity as Activity
                        )
                        .subscribe(
                                {
                                    showToast(appContext, "Subscribed")
                                    pagePublisher.onNext(OnboardingStep.THANK_YOU)
                                },
                                {
                                    showToast(appContext, "Subscription error: $it")
                                    Crashlytics.log(
                                            Log.ERROR,
                                            "MEMBERSHIP",
                                            "Error purchasing a subscription $it"
                                    )
                                }
                        )
    }

    private fun subscribeToPages(): Disposable {
        // combineLatest waits for a page and a user id, then re-emits on any change to either. A
        // sign-in that arrives while ACCOUNT_CHECK is showing therefore re-runs that branch with
        // the new id.
        return Flowables.combineLatest(pageFlowable, userIdPublisher)
                .delay(pageDelayMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (newPage, userId) ->
                    val uid = userId.value
                    Log.d("ON-BOARDING", newPage.toString())
                    Log.d("ON-BOARDING", "uid: $uid")
                    // START_TRIAL always re-animates and refreshes trial eligibility, even when it
                    // is already the current page. That happens, for example, when only the user
                    // id changed.
                    when (newPage) {
                        OnboardingStep.START_TRIAL -> {
                            onBoardingContainer.transitionTo(newPage, currentPage)
                            onBoardingContainer.updateNextButton(newPage)
                            updateTrialPage()
                            currentPage = newPage
                            return@subscribe
                        }
                        // With a user id on a fresh install, this publishes TRIAL_OPTIONS or
                        // THANK_YOU, which comes back through this subscription after the delay.
                        // On other installs the container shows THANK_YOU directly while
                        // currentPage records ACCOUNT_CHECK. Without an id, the network message is
                        // shown.
                        OnboardingStep.ACCOUNT_CHECK -> {
                            if (uid != null) {
                                if (freshInstallCheck(appContext)) {
                                    Log.d("ON-BOARDING", "uid: $uid")
                                    pagePublisher.onNext(
                                            if (trialEligible)
                                                OnboardingStep.TRIAL_OPTIONS
                                            else OnboardingStep.THANK_YOU
                                    )
                                } else {
                                    onBoardingContainer.transitionTo(OnboardingStep.THANK_YOU, OnboardingStep.ACCOUNT_CHECK)
                                }
                            } else {
                                Log.d(
                                        "ON-BOARDING",
                                        "Network Error 0: $currentPage"
                                )
                                showNetworkMessage(onBoardingContainer)
                            }
                            currentPage = newPage
                            return@subscribe
                        }
                        // Clears the fresh-data flag only on a fresh install, then pops the
                        // fragment without recording the page.
                        OnboardingStep.FINISH -> {
                            if (freshInstallCheck(appContext)) getStartTrialAction()
                            close()
                            return@subscribe
                        }
                        else -> {
                        }
                    }
                    // Other pages animate only on a real change, so a user id change that repeats
                    // the current page does nothing.
                    if (newPage != currentPage) {
                        onBoardingContainer.transitionTo(newPage, currentPage)
                        onBoardingContainer.updateNextButton(newPage)
                        currentPage = newPage
                    }
                }, { error ->
                    Crashlytics.log(
                            Log.ERROR,
                            "ON-BOARDING",
                            "Error with On-boarding $error"
                    )
                    // An error ends this subscription, so no further pages are applied until
                    // onResume subscribes again. The toast is posted to the UI thread.
                    showNetworkMessage(onBoardingContainer)
                    activity?.let { hostActivity ->
                        hostActivity.runOnUiThread {
                            showToast(hostActivity, error.toString())
                        }
                    }
                })
    }

    // Used both when back leaves onboarding on a non-fresh install and when FINISH is reached.
    private fun close() = popCurrent()

    // While loading, the button's icon is transparent and the button is disabled, so the spinner
    // takes its place and repeat taps are ignored.
    private fun setPasswordLoading(isLoading: Boolean) {
        progressBarPassword.visibility = if (isLoading) View.VISIBLE else View.GONE
        nextButtonPassword.imageAlpha = if (isLoading) 0 else 255
        nextButtonPassword.isEnabled = !isLoading
    }

    private fun setRegisterLoading(isLoading: Boolean) {
        progressBarRegister.visibility = if (isLoading) View.VISIBLE else View.GONE
        nextButtonRegister.imageAlpha = if (isLoading) 0 else 255
        nextButtonRegister.isEnabled = !isLoading
    }

    private fun setSignInLoading(isLoading: Boolean) {
        progressBarSignIn.visibility = if (isLoading) View.VISIBLE else View.GONE
        nextButtonSignIn.imageAlpha = if (isLoading) 0 else 255
        nextButtonSignIn.isEnabled = !isLoading
    }
}

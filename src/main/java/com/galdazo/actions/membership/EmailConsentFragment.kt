/*
 * Edits the user's email consent with a single checkbox and saves every change at once through
 * updateEmailConsent. The stored answer is loaded once when the view is created. Because an
 * unanswered user has a null value, consentKnown separates "no answer" from "denied", so an
 * untouched unchecked box is never saved as Denied. When the view is destroyed, the box state is
 * saved one more time.
 */
package com.galdazo.actions.membership

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.ConsentState.Denied
import com.galdazo.actions.membership.ConsentState.Granted
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.UserInfoSync.updateEmailConsent
import com.galdazo.actions.sync.userOnceAndStream
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_email_communications.*

class EmailConsentFragment : SettingsFragment() {

    private val disposables = CompositeDisposable()

    // True once the stored answer is known or the user has ticked or cleared the box; until then
    // an unticked box stands for no answer and is not saved.
    private var consentKnown = false

    private fun saveConsent(state: ConsentState) {
        // Each save is a separate subscription, added to disposables, with no success or error
        // handling.
        updateEmailConsent(state.value).subscribe().addTo(disposables)
    }

    override fun getTitle(): String? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Saves the checkbox state once more as the view is torn down, so the last shown state is
        // what gets stored. An unknown answer left untouched stays unknown.
        checkBoxEmailConsent.let {
            if (it.isChecked) {
                saveConsent(Granted)
            } else if (consentKnown) {
                saveConsent(Denied)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_email_communications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The focusable property that takes an int constant exists only from API 26, so older
        // devices only set the view clickable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootLayout.apply {
                focusable = View.FOCUSABLE
            }
        }
        rootLayout.isClickable = true

        buttonUserQuestions.setOnClickListener {
            val url = resources.getString(R.string.terms_url)
            openUrl(url)
        }

        nextButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // Fires on user taps and also when the code sets isChecked to a new value. Loading a
        // stored true therefore marks consentKnown and saves Granted again.
        checkBoxEmailConsent
                .setOnCheckedChangeListener { _, isChecked ->
                    consentKnown = true
                    saveConsent(if (isChecked) Granted else Denied)
                }
        userOnceAndStream()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .firstOrError()
                .subscribe({ user ->
                    consentKnown = consentKnown || user.emailPermissionUntyped != null
                    checkBoxEmailConsent?.apply {
                        // A stored null or false leaves the box unchecked, so the listener does
                        // not fire and nothing is saved.
                        isChecked = user.emailPermissionUntyped == true
                    }
                }, { logger.error("Error loading email consent: $it") })
                .addTo(disposables)
    }

}

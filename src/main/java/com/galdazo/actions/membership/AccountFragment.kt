/*
 * Shows the account settings menu and routes each tapped item to sign-in, sign-out, purchase
 * restore, help links, email consent or membership screens. Membership status is read from
 * membershipConnectableFlowable only between onResume and onPause, because disposables is cleared
 * on pause. Until the first value arrives the status is Loading, and the membership options item
 * then does nothing. A purchase restore is held separately in membershipSubscription, which
 * survives a pause and is disposed in onStop.
 */
package com.galdazo.actions.membership

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.auth.MembershipOptionsFragment
import com.galdazo.actions.auth.MembershipSubscriptionFragment
import com.galdazo.actions.auth.SignInFragment
import com.galdazo.actions.auth.queryPurchases
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.membershipConnectableFlowable
import com.galdazo.actions.sync.signOut as firebaseSignOut
import com.galdazo.actions.util.LTRLinearLayoutManager
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_settings_nested.*
import mu.KLogging

open class AccountFragment : SettingsFragment() {

    companion object : KLogging()

    private val disposables = CompositeDisposable()

    /**
     * Written only on the main thread by loadStatus, the same thread that handles menu clicks, so
     * handleMenuItem reads it without locking.
     */
    private var status = MembershipStatus.Loading

    private var membershipSubscription: Disposable? = null

    /**
     * Open, so a subclass can supply its own sign-out Completable; by default it calls the sync
     * module's signOut with a context.
     */
    open val authSignOut: (Context) -> Completable = { firebaseSignOut(it) }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Drops the status stream and any pending sign-out subscription, since both are added to
        // disposables.
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        loadStatus()
                .addTo(disposables)
    }

    override fun onStop() {
        super.onStop()
        membershipSubscription?.dispose()
        membershipSubscription = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_nested, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        menu.apply {
            layoutManager = LTRLinearLayoutManager(context)
            adapter = SettingsListAdapter(resources, ::accountMenuFlow).apply {
                // Item clicks go through handleMenuItem, which dispatches on the item's id.
                setItemClickListener { item, _ ->
                    handleMenuItem(item)
                }
            }
        }
    }

    override fun getTitle(): String? {
        return resources.getString(R.string.account)
    }

    private fun handleMenuItem(item: MenuItem) {
        when (item.id) {
            signInItem.id -> navigateTo(SignInFragment())
            "SIGN_OUT" -> signOut()
            restorePurchasesItem.id -> restorePurchases()
            membershipFaqItem.id -> {
                val url = resources.getString(R.string.membership_help_url)
                openUrl(url)
            }
            emailCommunicationsItem.id -> {
                navigateTo(EmailConsentFragment())
            }
            membershipOptionsItem.id -> {
                // For example, a Trial status opens MembershipOptionsFragment, a Yearly status
                // opens MembershipSubscriptionFragment, and Loading, Complimentary or Forever fall
                // through to the empty branch.
                when (status) {
                    MembershipStatus.Limited,
                    MembershipStatus.Trial -> {
                        navigateTo(MembershipOptionsFragment())
                    }
                    MembershipStatus.Monthly,
                    MembershipStatus.Yearly -> {
                        // Only display membership details once a membership
                        // has been set
                        navigateTo(MembershipSubscriptionFragment())
                    }
                    else -> {
                    }
                }
            }
            complimentaryItem.id -> {
            }
        }
    }

    private fun makeToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
            // Shown at the top of the screen and centred horizontally, with no offset.
            setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
        }.show()
    }

    private fun loadStatus(): Disposable {
        // Work is subscribed on a new thread and each result is delivered to the main thread
        // before it is mapped to a MembershipStatus and stored.
        return membershipConnectableFlowable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .map { MembershipStatus.statusOf(it) }
                .subscribe {
                    status = it
                }
    }

    private fun restorePurchases() {
        // Disposing any earlier restore first means at most one restore is in flight, and only its
        // result produces a toast.
        membershipSubscription?.dispose()
        membershipSubscription = queryPurchases(activity as Activity)
                .subscribe({
                    val message = resources.getString(R.string.membership_restored)
                    makeToast(message)
                    // On success the toast is followed by a back navigation out of this screen.
                    activity?.onBackPressed()
                }, { error ->
                    val errorMessage = resources.getString(
                            R.string.membership_restored_error, error)
                    makeToast(errorMessage)
                    // The failure is logged to Crashlytics under the MEMBERSHIP tag, as well as
                    // being shown in the toast.
                    Crashlytics.log(Log.ERROR, "MEMBERSHIP", "Error restoring a subscription " + error)
                })
    }

    private fun signOut() {
        authSignOut(requireContext())
                .subscribe({
                    Toast.makeText(
                            context,
                            resources.getString(R.string.signing_out),
                            Toast.LENGTH_SHORT
                    ).show()
                }, { error ->
                    Toast.makeText(context, error.message ?: "Something went wrong", Toast.LENGTH_SHORT).show()
                })
                .addTo(disposables)
    }

}

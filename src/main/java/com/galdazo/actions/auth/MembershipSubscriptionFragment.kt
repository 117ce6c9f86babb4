/*
 * Shows the current membership title with its renewal or expiry date, plus buttons that open help,
 * privacy, terms and subscription-management pages. The membership subscription lives only between
 * onStart and onStop: onStart drops any earlier one and subscribes again, and onStop disposes it.
 * Updates are observed on the main thread so they can write to the text views.
 */
package com.galdazo.actions.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.membershipConnectableFlowable
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.MembershipStatus
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.formatExpiredTitle
import com.galdazo.actions.membership.formatExpiryDate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import mu.KLogging

class MembershipSubscriptionFragment : SettingsFragment() {
    companion object : KLogging()

    /**
     * Holds the live membership subscription while the fragment is started, and null otherwise.
     */
    private var subscription: Disposable? = null

    /**
     * Returns null, so no title text is given for this screen.
     */
    override fun getTitle(): String? {
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        subscription?.dispose()
        // Cleared so that the next onStart starts from an empty field.
        subscription = null
    }

    override fun onStart() {
        super.onStart()
        // Drops a leftover subscription if onStart runs again without a matching onStop.
        subscription?.dispose()
        // Membership work is subscribed on the io scheduler, and results are delivered on the main
        // thread.
        subscription = membershipConnectableFlowable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { membership: Membership? ->
                    val active = MembershipStatus.FACTORY.isMembershipActive(membership!!)
                    // Passes the inverse of active, so an expired membership gets the expired form
                    // of its title.
                    val membershipTitle = formatExpiredTitle(membership.title!!, !active)
                    // An active membership uses the renews-on string and an inactive one uses the
                    // expired-on string; both are filled with the same formatted expiry date.
                    val membershipText = if (active) String.format(resources.getString(R.string.membership_next_renews_on), formatExpiryDate(membership)) else String.format(resources.getString(R.string.membership_expired_on), formatExpiryDate(membership))
                    // The label is lowercased, then its first letter is uppercased, so "MEMBERSHIP"
                    // becomes "Membership", giving "Membership: <title>".
                    val membershipLabel = String.format("%s: %s", resources.getString(R.string.membership).toLowerCase()
                            .capitalize(), membershipTitle)
                    // The view exists at this point because onStart follows onViewCreated, and
                    // onStop disposes the subscription before onDestroyView.
                    requireView().findViewById<TextView>(ViewIds.membershipTextView).text = membershipLabel
                    requireView().findViewById<TextView>(ViewIds.renewsTextView).text = membershipText
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_membership_subscription_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button opens a URL read from string resources when it is clicked.
        requireView().findViewById<Button>(ViewIds.helpButton).setOnClickListener { openUrl(resources.getString(R.string.membership_help_url)) }
        requireView().findViewById<Button>(ViewIds.privacyButton).setOnClickListener { openUrl(resources.getString(R.string.privacy_url)) }
        requireView().findViewById<Button>(ViewIds.termsButton).setOnClickListener { openUrl(resources.getString(R.string.terms_url)) }
        requireView().findViewById<Button>(ViewIds.manageSubscriptionsButton).setOnClickListener { openUrl(resources.getString(R.string.manage_subscriptions_url)) }
    }
}

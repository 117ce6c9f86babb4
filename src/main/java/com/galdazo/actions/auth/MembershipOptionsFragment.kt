package com.galdazo.actions.auth

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.PlayPurchase
import com.galdazo.actions.release.R
import com.galdazo.actions.browser.openUrl
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.ui.onboarding.OnboardingContent
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.showToast
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import mu.KLogging

/**
 * Fragment that displays available options for subscription
 */
open class MembershipOptionsFragment : SettingsFragment(), OnOptionSelectedListener {

    /** Disposable for purchasing or restoring a subscription */
    private var purchaseDisposable: Disposable? = null
    /** Disposable for checking available subscription options */
    private var optionsDisposable: Disposable? = null
    /** Disposable for binding the membership subtitle */
    private var onboardingDisposable: Disposable? = null
    /** Adapter for recycler view, that presents available subscription options */
    private val adapter = MembershipOptionsAdapter(this)
    /** Function that loads the list of available subscription options */
    open val optionsLoader: (Activity) -> Observable<List<MembershipOption>> = ::playMembershipOptions

    override fun getTitle() = resources.getString(R.string.membership)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_membership_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Help link action
        view.findViewById<Button>(ViewIds.helpButton).setOnClickListener {
            openUrl(resources.getString(R.string.membership_help_url))
        }
        // Restoration == check for any bought subscription and restore it
        view.findViewById<Button>(ViewIds.restorePurchaseButton).setOnClickListener {
            restorePurchases()
        }
        // Opens Privacy Policy URL
        view.findViewById<Button>(ViewIds.privacyButton).setOnClickListener {
            openUrl(resources.getString(R.string.privacy_url))
        }
        // Opens Terms Of Use URL
        view.findViewById<Button>(ViewIds.termsButton).setOnClickListener {
            openUrl(resources.getString(R.string.terms_url))
        }
        // Reloads configured options
        view.findViewById<Button>(ViewIds.reloadButton).setOnClickListener {
            loadOptions()
        }
        // Start subscription
        view.findViewById<Button>(ViewIds.continueButton).setOnClickListener {
            // getSelectedSku is null while nothing is selected, so no purchase starts.
            adapter.getSelectedSku()?.let { startSubscription(it) }
        }
        val list = view.findViewById<RecyclerView>(ViewIds.optionsRecyclerView)
        list.layoutManager = LTRLinearLayoutManager(list.context)
        list.adapter = adapter
        // The list stays hidden until loadOptions gets a non-empty result.
        list.visibility = View.INVISIBLE
        // Start button that is presented on the bottom of the screen
        // and also disabled in case no option is selected
        val button = view.findViewById<Button>(ViewIds.continueButton)
        // The button starts unclickable and dimmed; onOptionSelected enables it once an option is
        // selected.
        button.isClickable = false
        button.alpha = 0.4f
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Disposes the subtitle binding and the loading of subscription options
     */
    override fun onPause() {
        super.onPause()
        // Only the subtitle and options streams stop here; a running purchase or restore lasts
        // until onStop().
        onboardingDisposable?.dispose()
        onboardingDisposable = null
        optionsDisposable?.dispose()
        optionsDisposable = null
    }

    /**
     * Starts binding the subtitle and loading of available options
     */
    override fun onResume() {
        super.onResume()
        // Any earlier binding is disposed before it is replaced, so repeated calls never leave two
        // subscriptions running.
        onboardingDisposable?.dispose()
        val ctx = getAppContext()
        val subtitle = requireView().findViewById<TextView>(ViewIds.subtitle)
        onboardingDisposable = OnboardingContent.bindMembershipSubtitle(ctx, subtitle)
        // Same for the options load; the new subscription replaces the old one.
        optionsDisposable?.dispose()
        optionsDisposable = loadOptions()
    }

    /**
     * Disposes the purchase monitor
     */
    override fun onStop() {
        super.onStop()
        purchaseDisposable?.dispose()
        purchaseDisposable = null
    }

    /**
     * Called when new option was successfully selected
     * This will enable the continue button
     * and update the renewal description that is shown
     */
    override fun onOptionSelected(option: MembershipOption) {
        val cancellation = resources.getString(R.string.membership_options_cancel_anytime)
        // Any sku that is not monthly gets the yearly renewal text, one-time options included; the
        // price fills the string's format argument.
        val price = (if (SkuId.isMonthly(option.sku))
            resources.getString(R.string.membership_options_renews_monthly)
        else resources.getString(R.string.membership_options_renews_yearly))
                .format(option.price)
        // The cancellation note and renewal line are joined through one format string.
        val text = resources.getString(R.string.membership_options_cancel_renews, cancellation, price)
        requireView().findViewById<TextView>(ViewIds.cancelText).text = text
        val button = requireView().findViewById<Button>(ViewIds.continueButton)
        button.isClickable = true
        button.alpha = 1f
    }

    /**
     * Load options with optionsLoader
     * In case list loaded results will return List with at list one element
     * it will update adapter and show list, in other case display text fields
     * noting to show in case if options isn't available from the provider
     */
    private fun loadOptions() = (activity as Activity).let { act ->
        optionsLoader(act).subscribe({
            // An empty list hides the recycler and shows the reload button and no-data text
            // instead.
            val hasOptions = it.isNotEmpty()
            requireView().apply {
                findViewById<RecyclerView>(ViewIds.optionsRecyclerView).visibility =
                        if (hasOptions) View.VISIBLE else View.INVISIBLE
                findViewById<Button>(ViewIds.reloadButton).visibility =
                        if (hasOptions) View.INVISIBLE else View.VISIBLE
                findViewById<TextView>(ViewIds.noDataText).visibility =
                        if (hasOptions) View.INVISIBLE else View.VISIBLE
            }
            // This is called even for an empty list, so options from an earlier load are replaced.
            adapter.updateOptions(it)
        }, OptionsErrorHandler)
    }

    /**
     * Subscribe to membership with selected sku
     * In case method executes successfully, fragments returns parent component and closes itself
     */
    private fun startSubscription(sku: String) {
        // Purchase and restore share one disposable, so starting either one cancels the other.
        purchaseDisposable?.dispose()
        purchaseDisposable = purchaseMembership(sku, activity as Activity)
                .subscribe({ _: Set<PlayPurchase> ->
                    showToast(getAppContext(), "Subscribed")
                    // On success the screen closes via back press; nothing happens if activity is null.
                    activity?.onBackPressed()
                }, SubscribeErrorHandler)
    }

    /**
     * Called when user requested to restore all existed purchases
     * In case method executes successfully, fragments returns parent component and closes itself
     */
    private fun restorePurchases() {
        purchaseDisposable?.dispose()
        // The restore result set is not inspected; any successful emission closes the screen.
        purchaseDisposable = queryPurchases(activity as Activity)
                .subscribe({ _: Set<PlayPurchase> ->
                    showToast(getAppContext(), "Restore")
                    activity?.onBackPressed()
                }, RestoreErrorHandler)
    }

    companion object : KLogging()
}

/*
 * Exercises the membership options and subscription pages against an in-memory ReactivePlayBilling
 * store and Firebase. offer puts a product into the shared static product list, and the @After
 * hook empties products and purchases, so no test sees another's store. The pages are hosted
 * either through the real settings navigation or, with hostInSettings, alone in a settings
 * container. Outcomes are read back from the page's views, from toasts, from the stored purchase
 * record, and from the subscription text as the Firestore membership document changes.
 */
package com.galdazo.actions.auth

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.galdazo.actions.membership.formatExpiryDate
import com.galdazo.actions.membership.openSettings
import com.galdazo.actions.membership.page
import com.galdazo.actions.membership.startMain
import com.galdazo.actions.membership.tap
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainTestHost
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.buffer.android.reactiveplaybilling.ReactivePlayBilling
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipJobsTest {

    /**
     * The product title carries an app suffix in parentheses, and the pages are expected to show
     * the title without it ("Yearly").
     */
    private fun offer(sku: String, title: String, price: String) = ReactivePlayBilling.products
        .add(SkuDetails("""{"productId":"$sku","title":"$title (Actions)","price":"$price"}"""))

    /**
     * The billing store is static and shared, so it is emptied after every test.
     */
    @After
    fun emptyTheStore() {
        ReactivePlayBilling.products.clear()
        ReactivePlayBilling.purchases.clear()
    }

    @Test
    fun aTrialUserOpensTheOptionsFromAccountAndCannotContinueWithNothingOffered() {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) auth.signInAnonymously()
        // A trial membership document keyed by the user's uid is written before the page opens, so
        // the options page loads for a trial user.
        FirebaseFirestore.getInstance().document("memberships/actions_${auth.currentUser!!.uid}").set(mapOf("type" to "trial"))
        val activity = startMain().apply { openSettings(); tap("Account"); tap("Membership options") }
        val view = activity.page().requireView()

        assertTrue(activity.page() is MembershipOptionsFragment)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.noDataText).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.reloadButton).visibility)
        // With nothing offered, continue cannot be clicked, and the reload button is shown
        // instead.
        assertFalse(view.findViewById<View>(R.id.continueButton).isClickable)
    }

    @Test
    fun optionsAreListedWithYearlySelectedAndItsRenewalShown() {
        offer("monthly", "Monthly", "€1.99")
        offer("yearly", "Yearly", "€19.99")
        val activity = hostInSettings(MembershipOptionsFragment())
        val list = activity.findViewById<RecyclerView>(R.id.optionsRecyclerView)
        // Measuring with 0 specs leaves both sizes unspecified, and the explicit layout then gives
        // the RecyclerView room to create its rows.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)

        assertEquals(View.VISIBLE, list.visibility)
        assertEquals("yearly", (list.adapter as MembershipOptionsAdapter).getSelectedSku())
        // Child 1 is the yearly row, because the offers were added monthly first and yearly
        // second.
        assertEquals("Yearly", list.getChildAt(1).findViewById<TextView>(R.id.title).text)
        assertEquals("per year", list.getChildAt(1).findViewById<TextView>(R.id.frequency).text)
        assertEquals("Cancel anytime. Renews yearly at €19.99.",
            activity.findViewById<TextView>(R.id.cancelText).text.toString())
        assertTrue(activity.findViewById<View>(R.id.continueButton).isClickable)
    }

    @Test
    fun subscribingEndsUnpaidAndKeepsThePageOpen() {
        offer("yearly", "Yearly", "€19.99")
        val activity = hostInSettings(MembershipOptionsFragment())
        val page = activity.shownPage
        activity.click(R.id.continueButton)

        // A failed purchase is reported by toast, and the test then checks the page stays in
        // place.
        assertEquals("Subscription error: java.lang.Exception: 1", ShadowToast.getTextOfLatestToast())
        assertEquals(page, activity.shownPage)
    }

    @Test
    fun restoreWithNoPurchasesShowsTheRestoreError() {
        val activity = hostInSettings(MembershipOptionsFragment())
        activity.click(R.id.restorePurchaseButton)

        assertEquals("Restoration error: java.lang.Exception: no purchases", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreWritesABoughtPurchaseToTheSignedInUser() {
        if (FirebaseAuth.getInstance().currentUser == null) FirebaseAuth.getInstance().signInAnonymously()
        ReactivePlayBilling.purchases.add(Purchase(
            """{"purchaseToken":"tok.en#1","orderId":"GPA.1","productId":"yearly","purchaseTime":5,"autoRenewing":true}""", "sig"))
        val activity = hostInSettings(MembershipOptionsFragment())
        activity.click(R.id.restorePurchaseButton)

        // The record is read under "token1", the token "tok.en#1" with its '.' and '#' removed.
        // result!! expects the read to have finished already.
        val stored = FirebaseDatabase.getInstance().getReference("suite/playPurchases/token1").get().result!!
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, stored.child("owner").value)
        assertEquals("tok.en#1", stored.child("purchaseToken").value)
        assertEquals(activity.packageName, stored.child("packageName").value)
        assertEquals("Restore", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscriptionInfoShowsTheRenewalDateThenTheExpiryOnceExpired() {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser == null) auth.signInAnonymously()
        val document = FirebaseFirestore.getInstance().document("memberships/actions_${auth.currentUser!!.uid}")
        val expiry = 1893456000L
        // The expected date comes from the same formatter the page uses, so the check does not
        // depend on locale or time zone.
        val date = formatExpiryDate(Membership(expiryUntyped = expiry))
        document.set(mapOf("type" to "yearly", "title" to "Yearly", "expired" to false, "expiry" to expiry))
        val activity = hostInSettings(MembershipSubscriptionFragment())
        val renews = activity.findViewById<TextView>(R.id.renewsTextView)

        // Firestore updates reach the page asynchronously, so the test polls until the renewal
        // text appears.
        MainTestHost.waitUntil { renews.text.toString() == "Renews on $date" }
        assertEquals("Membership: Yearly", activity.findViewById<TextView>(R.id.membershipTextView).text.toString())
        // Flipping only the expired flag switches the same date from "Renews on" to "Expired on".
        document.set(mapOf("type" to "yearly", "title" to "Yearly", "expired" to true, "expiry" to expiry))
        MainTestHost.waitUntil { renews.text.toString() == "Expired on $date" }
    }
}

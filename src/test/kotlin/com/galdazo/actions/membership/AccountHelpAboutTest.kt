/*
 * Robolectric tests for the Account, Help and About settings pages. Each test starts MainActivity
 * with startMain, may adjust the user or membership, opens the settings panel and taps a row. It
 * then checks the result: the fragment now shown, the latest toast, the URL of the started
 * activity, or the value written to the realtime database. Every interaction is followed by
 * settle, so Rx work posted to the main looper has landed before an assertion reads state.
 */
package com.galdazo.actions.membership

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.galdazo.actions.auth.SignInFragment
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import com.galdazo.actions.ui.main.MembershipSync
import com.galdazo.actions.ui.main.Screen
import com.galdazo.actions.ui.rating.RatingFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountHelpAboutTest {

    /**
     * Each call removes the next started intent from the shadow activity and returns its data
     * string, so successive clicks must be checked in the order they happened. Returns null when
     * nothing was started.
     */
    private fun MainActivity.startedUrl(): String? = shadowOf(this).nextStartedActivity?.dataString

    private fun MainActivity.click(id: Int) {
        // The id must exist in the current settings page's view. The click is followed by settle
        // so the page change or started activity is visible to the next line.
        page().requireView().findViewById<View>(id).performClick()
        settle()
    }

    /**
     * The user lambda runs after the activity has started but before settings open. Sign-in state
     * or membership set there is therefore in place when the settings menu builds its rows. The
     * default does nothing and leaves the returning user from startMain.
     */
    private fun openPage(row: String, user: () -> Unit = {}) = startMain().apply { user(); openSettings(); tap(row) }

    @Test
    fun accountPageOffersSignInToAnAnonymousUser() {
        val activity = openPage("Account") { MainTestHost.signInAnonymously() }
        assertTrue(activity.page().rowTexts().containsAll(
                listOf("Membership options", "Membership FAQ", "Restore purchases", "Sign in or sign up")))
        // Tapping the row replaces the settings page, so page() now returns the sign-in fragment.
        activity.tap("Sign in or sign up")
        assertTrue(activity.page() is SignInFragment)
    }

    @Test
    fun signOutRowSignsTheUserOut() {
        val activity = openPage("Account") { MainTestHost.signUp() }
        activity.tap("Sign out")
        assertEquals("Signing out", ShadowToast.getTextOfLatestToast())
        // Passes when there is no current user (null != false) or when the current user is
        // anonymous. It fails only for a signed-in, non-anonymous user.
        assertTrue(FirebaseAuth.getInstance().currentUser?.isAnonymous != false)
    }

    @Test
    fun restoreWithNoPurchasesShowsTheError() {
        // No sign-up and no purchases, so restoring fails. Only the prefix of the toast is
        // compared.
        val activity = openPage("Account")
        activity.tap("Restore purchases")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not restore purchases"))
    }

    @Test
    fun membershipFaqOpensItsPage() {
        val activity = openPage("Account")
        activity.tap("Membership FAQ")
        assertEquals(activity.getString(R.string.membership_help_url), activity.startedUrl())
    }

    @Test
    fun emailConsentLoadsAndStoresTheAnswer() {
        // True is stored before the page opens, so the box must start checked. One click flips it,
        // and the stored field must then read false.
        val (activity, permission) = openEmailConsent(true)
        val box = activity.page().requireView().findViewById<CheckBox>(R.id.checkBoxEmailConsent)
        assertTrue(box.isChecked)
        box.performClick()
        settle()
        assertEquals(false, permission.stored())
    }

    /** Opens Email communications for a signed-up user whose stored answer is [answer]; gives that answer's field. */
    private fun openEmailConsent(answer: Boolean?): Pair<MainActivity, DatabaseReference> {
        // The reference can only be built inside the lambda, after signUp has made a current user
        // whose uid forms the path.
        lateinit var permission: DatabaseReference
        val activity = openPage("Account") {
            MainTestHost.signUp()
            permission = FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().currentUser!!.uid)
                    .child("emailPermission")
            // A null answer writes nothing, so the field starts absent rather than false.
            answer?.let { permission.setValue(it) }
        }
        activity.tap("Email communications")
        return activity to permission
    }

    /** The value stored now, read through a listener, which the database calls on registration. */
    private fun DatabaseReference.stored(): Any? {
        // The sentinel separates "listener not yet called" from a stored null. A comparison with
        // null or false fails if the callback never ran.
        var stored: Any? = "unread"
        addValueEventListener(object : ValueEventListener {
            // An absent field gives a null snapshot value.
            override fun onDataChange(snapshot: DataSnapshot) { stored = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        return stored
    }

    @Test
    fun emailConsentLeftUnansweredStaysUnanswered() {
        val (activity, permission) = openEmailConsent(null)
        // Leaving the page through the next button without touching the box must write no answer,
        // so the field stays absent.
        activity.click(R.id.nextButton)
        assertEquals(null, permission.stored())
    }

    @Test
    fun aRecycledRowShowingTheComplimentaryMembershipTakesNoTap() {
        val activity = startMain()
        var tapped: MenuItem? = null
        // Flowable.never() gives the adapter no membership value, so nothing but the two binds
        // below changes the row. The listener records any item that reaches it.
        val adapter = SettingsListAdapter(activity.resources) { Flowable.never() }.apply { setItemClickListener { item, _ -> tapped = item } }
        // The holder is created for the GROUP view type, with a bare FrameLayout as parent.
        val holder = adapter.onCreateViewHolder(FrameLayout(activity), MenuItemType.GROUP.ordinal) as SettingsListAdapter.TextViewHolder
        holder.bind(membershipOptionsItem)
        // Binding the same holder a second time reproduces a recycled row. Nothing set up by the
        // first bind may survive, so the click must leave tapped null.
        holder.bind(complimentaryItem)
        holder.itemView.performClick()
        settle()
        assertEquals(null, tapped)
    }

    @Test
    fun aHelpWebPageKeepsItsTitleWhenTheScreenIsRecreated() {
        val activity = openPage("Help")
        activity.click(R.id.featureRequestTextView)
        (ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        val title = activity.page().requireView().findViewById<TextView>(R.id.settingsPageHeader).text.toString()
        activity.recreate()
        settle()
        // The recreated activity is read from the shadow's private ActivityController field. The
        // activity variable still refers to the instance that existed before recreate.
        val controller = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(shadowOf(activity))
        val restored = ((controller as ActivityController<*>).get() as MainActivity).supportFragmentManager.fragments
                .filterIsInstance<SettingsWebViewFragment>().single()
        assertEquals(title, restored.requireView().findViewById<TextView>(R.id.settingsPageHeader).text.toString())
    }

    @Test
    fun helpLinksMailFeatureRequestAndVersion() {
        val activity = openPage("Help")
        activity.click(R.id.faqTextView)
        assertEquals(activity.getString(R.string.faq_url), activity.startedUrl())
        activity.click(R.id.twitterBubble)
        assertEquals(activity.getString(R.string.twitter_url), activity.startedUrl())
        activity.click(R.id.supportTextView)
        // The support link starts a chooser intent; its target is not checked.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The version text is compared in full, including its format.
        assertEquals("v 1.0 (43)", activity.page().requireView().findViewById<TextView>(R.id.versionTextView).text.toString())
        activity.click(R.id.featureRequestTextView)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        // Text is typed into the dialog's input before confirming. Submitting ends on a web page
        // fragment, as in the recreate test above.
        dialog.findViewById<EditText>(R.id.userInput).setText("Dark widgets")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(activity.page() is SettingsWebViewFragment)
    }

    @Test
    fun aboutLinksAndRateButtonOnlyForActiveMembers() {
        // Set once the app has started, so a late value of the app's own membership stream has landed.
        val limited = openPage("About") { MembershipSync.membership = Membership(typeUntyped = "trial", expiredUntyped = true) }
        // For an expired trial, the rating button is GONE, yet the privacy link still opens its
        // URL.
        assertEquals(View.GONE, limited.page().requireView().findViewById<View>(R.id.ratingButtonAbout).visibility)
        limited.click(R.id.privacyButton)
        assertEquals(limited.getString(R.string.privacy_url), limited.startedUrl())

        // A second activity is started in the same test for an unexpired trial. Its rating button
        // pushes APP_RATER onto the screen stack and shows the rating fragment.
        val active = openPage("About") { MembershipSync.membership = Membership(typeUntyped = "trial", expiredUntyped = false) }
        active.click(R.id.ratingButtonAbout)
        assertEquals(Screen.APP_RATER, active.screen())
        assertTrue(active.page() is RatingFragment)
    }
}

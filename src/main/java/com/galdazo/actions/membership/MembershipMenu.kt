/*
 * Builds the main menu and account menu item lists from a Membership, and turns the membership
 * stream into menu lists paired with DiffUtil results. Both flows map each emission of
 * membershipConnectableFlowable to a list and put a default list in front of it. The lambda given
 * to scanPairs then builds a MenuItemsDiff from an old list and a new list, using an empty list as
 * the seed. The remaining helpers format SKU titles, expiry messages and dates from
 * membership.expiry, which is read as epoch seconds in UTC.
 */
package com.galdazo.actions.membership

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.android.billingclient.api.SkuDetails
import com.galdazo.actions.App
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.membershipConnectableFlowable
import com.galdazo.actions.sync.signOut
import com.galdazo.actions.util.scanPairs
import org.threeten.bp.Clock
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max

/**
 * Menu items for membership - the main menu and the account menu - and the flows that emit them
 * together with their diffs.
 */

private val dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd LLLL yyyy", Locale.getDefault())
/**
 * Static banner for the Limited status, whose subtitle is the read-only-mode string resource.
 */
private val accountStatusItem = MenuItem("ACCOUNT_STATUS", MenuItemType.ACCOUNT_STATUS, R.string.get_membership, subtitleId = R.string.read_only_mode)

/**
 * Uses the same "ACCOUNT_STATUS" id as accountStatusItem, but its subtitle is the trial countdown,
 * which is computed once when this is called.
 */
fun createAccountStatusItem(expiryDate: LocalDateTime) = MenuItem("ACCOUNT_STATUS", MenuItemType.ACCOUNT_STATUS, R.string.get_membership, subtitleText = trialExpiryText(expiryDate))

private val mainMenuItems = listOf(
        MenuItem("TITLE", MenuItemType.TITLE, R.string.app_name),
        MenuItem("PREFERENCES", MenuItemType.GROUP, R.string.preferences),
        MenuItem("SEARCH", MenuItemType.GROUP, R.string.search),
        MenuItem("HELP", MenuItemType.GROUP, R.string.help),
        MenuItem("ABOUT", MenuItemType.GROUP, R.string.about),
        MenuItem("ON_BOARDING", MenuItemType.GROUP, R.string.getting_started),
        MenuItem("ACCOUNT", MenuItemType.GROUP, R.string.account)
)

private val updateEmailPasswordItem = MenuItem("UPDATE_EMAIL_PASSWORD", MenuItemType.GROUP, R.string.update_email_and_password)

val restorePurchasesItem = MenuItem("RESTORE_PURCHASES", MenuItemType.GROUP, R.string.restore_purchases)
val membershipOptionsItem = MenuItem("MEMBERSHIP_OPTIONS", MenuItemType.GROUP, R.string.membership_options)
val complimentaryItem = MenuItem("COMPLIMENTARY_MEMBERSHIP", MenuItemType.GROUP, R.string.complimentary_active)
val membershipFaqItem = MenuItem("MEMBERSHIP_FAQ", MenuItemType.GROUP, R.string.membership_FAQ)
val emailCommunicationsItem = MenuItem("EMAIL_COMMUNICATIONS", MenuItemType.GROUP, R.string.email_communications)
val signInItem = MenuItem("SIGN_IN", MenuItemType.GROUP, R.string.sign_in_acount_menu)

private val accountMenuItems = listOf(
        MenuItem("MEMBERSHIP", MenuItemType.HEADING, R.string.membership, titleUpperCase = true),
        membershipOptionsItem,
        membershipFaqItem,
        updateEmailPasswordItem,
        restorePurchasesItem
)

fun restorePurchases(context: Context) = signOut(context)

fun accountMenuFlow() = membershipConnectableFlowable
    .map(::accountMenu)
    // Starts with the menu of an anonymous user
    .startWith(accountMenu(Membership(anonymous = true)))
    .scanPairs(emptyList(), { old, new ->
        MenuItemsDiff(new, DiffUtil.calculateDiff(MembershipDiffCallback(old, new)))
    })

fun stripTitleSuffix(sku: SkuDetails): String {
    // Removes whitespace followed by parenthesised text. Because .* is greedy, everything from the
    // first " (" to the last ")" goes, so "Annual (My App)" becomes "Annual".
    return sku.title.replace(Regex("(\\s\\(.*\\))"), "")
}

fun formatExpiredTitle(title: String, isExpired: Boolean): String {
    // A false flag returns the title as it is; otherwise the title is placed into the
    // expired_subscription format string.
    return when (isExpired) {
        false -> title
        else -> App.requireContext().resources.getString(R.string.expired_subscription).format(title)
    }
}

fun trialExpiryText(date: LocalDateTime, clock: Clock = Clock.systemUTC()): String {
    // until() counts only whole days, so "now" at 10:00 and an expiry 2 days and 5 hours later
    // gives 2. A past expiry gives a negative count, which is clamped to 0.
    val daysToExpiry = max(LocalDateTime.now(clock).until(date, ChronoUnit.DAYS), 0)
    // The count both picks the plural form and fills the format argument.
    return App.requireContext().resources.getQuantityString(R.plurals.trial_expires, daysToExpiry.toInt(), daysToExpiry)
}

fun formatExpiryDate(membership: Membership) = membership.expiryDate().format(dateFormatter)

/**
 * Reads expiry as seconds since the epoch with zero nanoseconds and interprets it in UTC, the same
 * zone as trialExpiryText's default clock.
 */
fun Membership.expiryDate() = LocalDateTime.ofEpochSecond(this.expiry.toLong(),0,ZoneOffset.UTC)

fun accountMenu(membership: Membership): List<MenuItem> {
    // Keeps the update-email item only for the "password" provider, and swaps membership options
    // for the complimentary item when the status is Complimentary, keeping the list order.
    val accountMenuItems = accountMenuItems.filter { it.id != updateEmailPasswordItem.id || membership.providerId == "password" }.map { if (it == membershipOptionsItem && MembershipStatus.statusOf(membership) == MembershipStatus.Complimentary) complimentaryItem else it }
    // Signed-in users get email communications and a sign-out item with their email as its
    // subtitle; anonymous users get only sign-in.
    val signInOutMenuItems = when (membership.anonymous) {
        false -> listOf(emailCommunicationsItem, MenuItem("SIGN_OUT", MenuItemType.GROUP, R.string.sign_out, subtitleText = membership.email))
        else -> listOf(signInItem)
    }
    return listOf(
        accountMenuItems,
        signInOutMenuItems
    ).flatten()
}

fun bannerItem(membership: Membership) : List<MenuItem> {
    // Only Trial (with the countdown) and Limited (read-only) add a banner, and mainMenu appends
    // it after the fixed items.
    return when(MembershipStatus.statusOf(membership)) {
        MembershipStatus.Trial -> listOf(createAccountStatusItem(membership.expiryDate()))
        MembershipStatus.Limited -> listOf(accountStatusItem)
        else -> emptyList()
    }
}

fun mainMenu(membership: Membership) = mainMenuItems + bannerItem(membership)

fun complimentaryIds() = listOf(
    complimentaryItem.id
)

fun menuItemIds() = mainMenuItems.map { it.id } + listOf(
    accountStatusItem.id,
    "ACCOUNT_STATUS"
)

fun mainMenuFlow() = membershipConnectableFlowable
    .map(::mainMenu).startWith(mainMenuItems)
    .scanPairs(emptyList(), { old, new ->
        MenuItemsDiff(new, DiffUtil.calculateDiff(MembershipDiffCallback(old, new)))
    })

/*
 * Tests of the functions that build the main and account settings menus from a Membership, and of
 * the trial countdown text. Results are compared by item ids, subtitles and order.
 */
package com.galdazo.actions.membership

import com.galdazo.actions.model.Membership
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class MembershipMenuTest {

    /**
     * Epoch seconds, the unit expiryUntyped is given in here.
     */
    private val now = System.currentTimeMillis() / 1000

    @Test
    fun bannerShowsTrialDaysOrReadOnlyAndNothingForMembers() {
        // Three days and one hour ahead reads as 3 days. The extra hour keeps the count at 3
        // despite the time that passes before the menu is built.
        val trial = mainMenu(Membership(typeUntyped = "trial", expiryUntyped = now + 3 * 86400 + 3600))
        assertEquals("Trial: 3 days left", trial.last().subtitleText)
        // An expired trial adds an ACCOUNT_STATUS row at the end, with the read-only subtitle
        // resource.
        val limited = mainMenu(Membership(typeUntyped = "trial", expiredUntyped = true))
        assertEquals("ACCOUNT_STATUS", limited.last().id)
        assertEquals(com.galdazo.actions.release.R.string.read_only_mode, limited.last().subtitleId)
        // A yearly member gets no status row: the ids end at ACCOUNT.
        assertEquals(listOf("TITLE", "PREFERENCES", "SEARCH", "HELP", "ABOUT", "ON_BOARDING", "ACCOUNT"),
                mainMenu(Membership(typeUntyped = "yearly")).map { it.id })
    }

    @Test
    fun trialDaysCountWholeDaysAndStopAtZero() {
        // A fixed clock at midnight UTC makes the day count repeatable.
        val clock = Clock.fixed(Instant.parse("2026-01-01T00:00:00Z"), ZoneOffset.UTC)
        // Two days and 23 hours ahead counts as 2: partial days are dropped.
        assertEquals("Trial: 2 days left", trialExpiryText(LocalDateTime.of(2026, 1, 3, 23, 0), clock))
        // An expiry already past gives 0, never a negative count.
        assertEquals("Trial: 0 days left", trialExpiryText(LocalDateTime.of(2025, 12, 20, 0, 0), clock))
    }

    @Test
    fun accountMenuDependsOnSignInProviderAndStatus() {
        // An anonymous user gets SIGN_IN and neither the email nor the sign-out rows.
        assertEquals(listOf("MEMBERSHIP", "MEMBERSHIP_OPTIONS", "MEMBERSHIP_FAQ", "RESTORE_PURCHASES", "SIGN_IN"),
                accountMenu(Membership(anonymous = true)).map { it.id })
        // A password sign-in adds UPDATE_EMAIL_PASSWORD and EMAIL_COMMUNICATIONS. The email is
        // shown as the subtitle of the last row, SIGN_OUT.
        val user = accountMenu(Membership(typeUntyped = "trial", anonymous = false, email = "a@b.example", providerId = "password"))
        assertEquals(listOf("MEMBERSHIP", "MEMBERSHIP_OPTIONS", "MEMBERSHIP_FAQ", "UPDATE_EMAIL_PASSWORD", "RESTORE_PURCHASES",
                "EMAIL_COMMUNICATIONS", "SIGN_OUT"), user.map { it.id })
        assertEquals("a@b.example", user.last().subtitleText)
        // For a complimentary member, the second row is COMPLIMENTARY_MEMBERSHIP, where the lists
        // above have MEMBERSHIP_OPTIONS.
        assertEquals("COMPLIMENTARY_MEMBERSHIP",
                accountMenu(Membership(typeUntyped = "complimentary", anonymous = false, providerId = "google.com"))[1].id)
    }
}

/*
 * Plain JUnit tests, with no Robolectric, of how a Membership's type string and expired flag map
 * to a MembershipStatus, and of the active and limited checks built on that status.
 */
package com.galdazo.actions.membership

import com.galdazo.actions.model.Membership
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MembershipStatusTest {

    /**
     * Builds a Membership from a type string alone; expired defaults to false.
     */
    private fun member(type: String?, expired: Boolean = false) = Membership(typeUntyped = type, expiredUntyped = expired)

    @Test
    fun statusFollowsTypeAndExpiredComesFirst() {
        assertEquals(MembershipStatus.Trial, MembershipStatus.statusOf(member("trial")))
        assertEquals(MembershipStatus.Monthly, MembershipStatus.statusOf(member("monthly")))
        assertEquals(MembershipStatus.Yearly, MembershipStatus.statusOf(member("yearly")))
        assertEquals(MembershipStatus.Complimentary, MembershipStatus.statusOf(member("complimentary")))
        assertEquals(MembershipStatus.Forever, MembershipStatus.statusOf(member("forever")))
        // The expired flag wins over every type: an expired trial and an expired yearly are both
        // Limited.
        assertEquals(MembershipStatus.Limited, MembershipStatus.statusOf(member("trial", expired = true)))
        assertEquals(MembershipStatus.Limited, MembershipStatus.statusOf(member("yearly", expired = true)))
    }

    @Test
    fun onlyLimitedIsInactive() {
        assertTrue(MembershipStatus.FACTORY.isMembershipActive(member("trial")))
        // Loading counts as active, so a membership still being fetched is not treated as limited.
        assertTrue(MembershipStatus.isActive(MembershipStatus.Loading))
        // An expired paid type is inactive like an expired trial.
        assertFalse(MembershipStatus.FACTORY.isMembershipActive(member("monthly", expired = true)))
        assertTrue(MembershipStatus.FACTORY.isLimited(member("trial", expired = true)))
        assertFalse(MembershipStatus.FACTORY.isLimited(member("trial")))
    }
}

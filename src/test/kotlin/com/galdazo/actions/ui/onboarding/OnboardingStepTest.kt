/*
 * Checks the order of onboarding steps by chaining next or back from a start step until the chain
 * gives null, then comparing the whole chain with the expected list. The boolean given to next is
 * expected to send NETWORK_CHECK on to MEMBERSHIP when true, and to send it, like SIGN_IN,
 * REGISTER and PASSWORD, to THANK_YOU when false.
 */
package com.galdazo.actions.ui.onboarding

import com.galdazo.actions.ui.onboarding.OnboardingStep.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OnboardingStepTest {

    /**
     * generateSequence yields from first and stops at the first null, so the list ends with the
     * step whose next or back is null; e.g. walking back from MEMBERSHIP ends at INITIAL, so
     * INITIAL.back() must give null.
     */
    private fun walk(from: OnboardingStep, step: (OnboardingStep) -> OnboardingStep?) =
            generateSequence(from, step).toList()

    @Test
    fun nextWalksThePagesAndTheAccountCheckSendsOnlyTrialEligibleUsersToTheOptions() {
        assertEquals(listOf(INITIAL, WELCOME, ACTION_CARDS, LISTS, SCHEDULE, COMPLETING, START_TRIAL,
                NETWORK_CHECK, MEMBERSHIP, THANK_YOU, FINISH), walk(INITIAL) { it.next(true) })
        assertEquals(THANK_YOU, NETWORK_CHECK.next(false))
        listOf(SIGN_IN, REGISTER, PASSWORD).forEach { assertEquals(THANK_YOU, it.next(false)) }
        // RESET is not on the forward walk, and its next is expected to give null even with true.
        assertNull(RESET.next(true))
    }

    @Test
    fun backReturnsThroughThePagesToInitialAndNeverLeavesThankYou() {
        assertEquals(listOf(MEMBERSHIP, START_TRIAL, COMPLETING, SCHEDULE, LISTS, ACTION_CARDS,
                WELCOME, INITIAL), walk(MEMBERSHIP) { it.back() })
        // walk builds the full list before take(3), so the back chain from PASSWORD must still end
        // in null; only its first three steps, reaching START_TRIAL, are compared.
        assertEquals(listOf(PASSWORD, SIGN_IN, START_TRIAL), walk(PASSWORD) { it.back() }.take(3))
        assertEquals(SIGN_IN, REGISTER.back())
        assertNull(THANK_YOU.back())
    }

}

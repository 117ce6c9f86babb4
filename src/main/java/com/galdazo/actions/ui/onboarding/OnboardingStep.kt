/*
 * Defines the onboarding steps and the forward and back moves between them.
 */
package com.galdazo.actions.ui.onboarding

/**
 * The onboarding pages in order; the moves between them are the rows of
 * OnBoardingConstraintLayout.animateTransition.
 */
enum class OnboardingStep {
    INITIAL, WELCOME, ACTION_CARDS, LISTS, SCHEDULE, COMPLETING, START_TRIAL,
    NETWORK_CHECK, MEMBERSHIP, SIGN_IN, REGISTER, PASSWORD, THANK_YOU, FINISH, RESET;

    /**
     * Returns null at FINISH and RESET. SIGN_IN, REGISTER and PASSWORD are never returned here.
     */
    fun next(trialEligible: Boolean): OnboardingStep? = when (this) {
        INITIAL -> WELCOME
        WELCOME -> ACTION_CARDS
        ACTION_CARDS -> LISTS
        LISTS -> SCHEDULE
        SCHEDULE -> COMPLETING
        COMPLETING -> START_TRIAL
        START_TRIAL -> NETWORK_CHECK
        // Only eligible users see the membership step; others go straight to THANK_YOU.
        NETWORK_CHECK -> if (trialEligible) MEMBERSHIP else THANK_YOU
        MEMBERSHIP, SIGN_IN, REGISTER, PASSWORD -> THANK_YOU
        THANK_YOU -> FINISH
        FINISH, RESET -> null
    }

    fun back(): OnboardingStep? = when (this) {
        WELCOME -> INITIAL
        ACTION_CARDS -> WELCOME
        LISTS -> ACTION_CARDS
        SCHEDULE -> LISTS
        COMPLETING -> SCHEDULE
        START_TRIAL -> COMPLETING
        // Back from MEMBERSHIP or SIGN_IN skips NETWORK_CHECK and lands on START_TRIAL.
        NETWORK_CHECK, MEMBERSHIP, SIGN_IN -> START_TRIAL
        REGISTER, PASSWORD -> SIGN_IN
        INITIAL, THANK_YOU, FINISH, RESET -> null
    }

    /**
     * Same value for every step.
     */
    fun buttonColor(): ButtonColor? = OnboardingAuth.defaultColors

    companion object {
        /**
         * Aliases are the same enum constants, so comparisons and when branches match under either
         * name.
         */
        val ACCOUNT_CHECK = NETWORK_CHECK
        val TRIAL_OPTIONS = MEMBERSHIP
        val SIGN_UP = REGISTER
    }
}

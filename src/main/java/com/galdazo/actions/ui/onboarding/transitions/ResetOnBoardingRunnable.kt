/*
 * Emits OnboardingStep.RESET on OnboardingAuth.pagePublisher when run, so the reset step can be
 * posted as a Runnable.
 */
package com.galdazo.actions.ui.onboarding.transitions

import com.galdazo.actions.ui.onboarding.OnboardingAuth
import com.galdazo.actions.ui.onboarding.OnboardingStep

private object ResetOnBoardingRunnable : Runnable {
    override fun run() = OnboardingAuth.pagePublisher.onNext(OnboardingStep.RESET)
}

package com.galdazo.actions.ui.onboarding.transitions

import androidx.transition.Transition

/** Transition listener with empty defaults, so implementers only override the callbacks they need. */
internal interface OnBoardingTransitionListener : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) {}
    override fun onTransitionEnd(transition: Transition) {}
    override fun onTransitionCancel(transition: Transition) {}
    override fun onTransitionPause(transition: Transition) {}
    override fun onTransitionResume(transition: Transition) {}
}

/*
 * Gives each onboarding page change and animation a method on OnBoardingConstraintLayout. Each
 * method forwards to a function that takes the layout as its first argument. Every extension
 * returns whatever that function returns and passes any further arguments through in the same
 * order, so callers can write layout.transitionX() rather than passing the layout by hand.
 */
package com.galdazo.actions.ui.onboarding.transitions

import android.view.View
import com.galdazo.actions.ui.onboarding.OnBoardingConstraintLayout

// The names OnBoardingConstraintLayout's transition table gives the page changes below.
internal fun OnBoardingConstraintLayout.transitionToWelcome() = showWelcome(this)
/**
 * Each body calls a function with a different name, so the call cannot resolve back to the
 * extension itself.
 */
internal fun OnBoardingConstraintLayout.transitionFromWelcomeToActionCards() = showActionCardsList(this)
internal fun OnBoardingConstraintLayout.transitionFromActionCardsToWelcome() = showWelcomeAgain(this)
internal fun OnBoardingConstraintLayout.transitionFromActionCardsToLists() = finishActionCards(this)
internal fun OnBoardingConstraintLayout.transitionFromListsToActionCards() = showListsStep(this)
internal fun OnBoardingConstraintLayout.transitionFromListsToSchedule() = showActionsThenSchedule(this)
internal fun OnBoardingConstraintLayout.transitionFromScheduleToLists() = showListsFromSchedule(this)
internal fun OnBoardingConstraintLayout.transitionFromScheduleToCompleting() = showScheduleStep(this)
internal fun OnBoardingConstraintLayout.transitionFromCompletingToSchedule() = showCompletingSchedule(this)
internal fun OnBoardingConstraintLayout.transitionFromCompletingToThankYou() = showCompletingThankYou(this)
internal fun OnBoardingConstraintLayout.transitionFromCompletingToStartTrial() = showCompletingThenTrial(this)
internal fun OnBoardingConstraintLayout.transitionFromStartTrialToCompleting() = showWelcomeFromCompleting(this)
internal fun OnBoardingConstraintLayout.transitionFromStartTrialToSignIn() = showSignInStep(this)
internal fun OnBoardingConstraintLayout.transitionFromNetworkToStartTrial() = showCompletingAfterThankYou(this)
internal fun OnBoardingConstraintLayout.transitionFromNetworkCheckToMembership() = showMembershipStep(this)
internal fun OnBoardingConstraintLayout.transitionFromNetworkCheckToThankYou() = showStartTrialThankYou(this)
internal fun OnBoardingConstraintLayout.transitionFromMembershipToStartTrial() = showStartTrialStep(this)
internal fun OnBoardingConstraintLayout.transitionFromMembershipToThankYou() = showMembershipThankYou(this)
internal fun OnBoardingConstraintLayout.transitionSignInToThankYou() = showSignInThankYou(this)
internal fun OnBoardingConstraintLayout.transitionFromSignInToStartTrial() = showTrialOffer(this)
internal fun OnBoardingConstraintLayout.transitionFromSignInToRegister() = showRegisterStep(this)
internal fun OnBoardingConstraintLayout.transitionFromSignInToPassword() = showPasswordStep(this)
internal fun OnBoardingConstraintLayout.transitionFromRegisterToSignIn() = showSignInAfterRegister(this)
internal fun OnBoardingConstraintLayout.transitionRegisterToThankYou() = showRegisterThankYou(this)
internal fun OnBoardingConstraintLayout.transitionFromPasswordToSignIn() = showSignInFromWelcome(this)
internal fun OnBoardingConstraintLayout.transitionPasswordToThankYou() = showPasswordThankYou(this)

/**
 * Exposes the pageIndices property as a function of the same name with no receiver.
 */
internal fun pageIndices() = pageIndices

// The animations of OnBoardingAnimations.kt and ViewAnimations.kt as the page changes call them.
internal fun OnBoardingConstraintLayout.animateNextPageIn() = animateNextPageIn(this)
/**
 * These share a name with their target, but the extension takes no arguments, so the one-argument
 * call resolves to the function taking the layout and not to itself.
 */
internal fun OnBoardingConstraintLayout.resetActionCards() = resetActionCards(this)
internal fun OnBoardingConstraintLayout.hideActionCards() = hideActionCards(this)
/**
 * onEnd may be null and is forwarded unchanged.
 */
internal fun OnBoardingConstraintLayout.animateCardDown(onEnd: (() -> Unit)?) = animateCardDown(this, onEnd)
internal fun OnBoardingConstraintLayout.resetListColors() = resetListColors(this)
/**
 * Card colours come before text colours, each as start then end, followed by the duration.
 */
internal fun OnBoardingConstraintLayout.animateListColors(startCard: Int, endCard: Int, startText: Int, endText: Int, duration: Long) =
        animateListColors(this, startCard, endCard, startText, endText, duration)
internal fun OnBoardingConstraintLayout.animateScrollDummy(scale: Float) = scaleNextPageDummy(this, scale)
/**
 * The receiver here is any View, not the layout, and it becomes the first argument.
 */
internal fun View.animateAlpha(start: Float, end: Float) = animateAlpha(this, start, end)
internal fun View.animateScale(start: Float, end: Float) = animateScale(this, start, end)
/**
 * Takes no receiver and returns the transition that createListsTransition builds.
 */
internal fun createListsFromScheduleTransition() = createListsTransition()

/*
 * Drives the onboarding screen changes on one ConstraintLayout. Callers pass the step being
 * entered and the step being left, and animateTransition picks the matching transition function
 * for that pair and runs it against this layout. Pairs with no transition do nothing.
 * updateNextButton shows or hides the next-page ImageView for each step and tints it when the step
 * supplies colors. Both go through findCachedView, which lazily fills an id-to-view map so that
 * repeated lookups skip findViewById.
 */
package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.ViewIds
import com.galdazo.actions.ui.onboarding.transitions.transitionFromActionCardsToLists
import com.galdazo.actions.ui.onboarding.transitions.transitionFromActionCardsToWelcome
import com.galdazo.actions.ui.onboarding.transitions.transitionFromCompletingToSchedule
import com.galdazo.actions.ui.onboarding.transitions.transitionFromCompletingToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.transitionFromCompletingToThankYou
import com.galdazo.actions.ui.onboarding.transitions.transitionFromListsToActionCards
import com.galdazo.actions.ui.onboarding.transitions.transitionFromListsToSchedule
import com.galdazo.actions.ui.onboarding.transitions.transitionFromMembershipToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.transitionFromMembershipToThankYou
import com.galdazo.actions.ui.onboarding.transitions.transitionFromNetworkCheckToMembership
import com.galdazo.actions.ui.onboarding.transitions.transitionFromNetworkCheckToThankYou
import com.galdazo.actions.ui.onboarding.transitions.transitionFromNetworkToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.transitionFromPasswordToSignIn
import com.galdazo.actions.ui.onboarding.transitions.transitionFromRegisterToSignIn
import com.galdazo.actions.ui.onboarding.transitions.transitionFromScheduleToCompleting
import com.galdazo.actions.ui.onboarding.transitions.transitionFromScheduleToLists
import com.galdazo.actions.ui.onboarding.transitions.transitionFromSignInToPassword
import com.galdazo.actions.ui.onboarding.transitions.transitionFromSignInToRegister
import com.galdazo.actions.ui.onboarding.transitions.transitionFromSignInToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.transitionFromStartTrialToCompleting
import com.galdazo.actions.ui.onboarding.transitions.transitionFromStartTrialToSignIn
import com.galdazo.actions.ui.onboarding.transitions.transitionFromWelcomeToActionCards
import com.galdazo.actions.ui.onboarding.transitions.transitionPasswordToThankYou
import com.galdazo.actions.ui.onboarding.transitions.transitionRegisterToThankYou
import com.galdazo.actions.ui.onboarding.transitions.transitionSignInToThankYou
import com.galdazo.actions.ui.onboarding.transitions.transitionToWelcome

/**
 * Only the constructor with a non-null AttributeSet exists, so the layout is built by XML
 * inflation; it cannot be created in code without attrs.
 */
class OnBoardingConstraintLayout(
    context: Context,
    attrs: AttributeSet
) : ConstraintLayout(context, attrs) {
    
    // Cache of views looked up by id
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Update next button visibility and colors based on step
     */
    fun updateNextButton(step: OnboardingStep) {
        // The layout must hold an ImageView under ViewIds.nextPage; if the lookup returns null or
        // another view type, the cast throws. Four steps hide the button with GONE, and every
        // other step shows it. Tinting runs afterwards even when the button is hidden. A null
        // buttonColor leaves whatever tint was set before.
        when (step) {
            OnboardingStep.INITIAL,
            OnboardingStep.START_TRIAL,
            OnboardingStep.SIGN_IN,
            OnboardingStep.COMPLETING -> {
                (findCachedView(ViewIds.nextPage) as ImageView).visibility = View.GONE
            }
            else -> {
                (findCachedView(ViewIds.nextPage) as ImageView).visibility = View.VISIBLE
            }
        }
        
        // Update colors if needed
        step.buttonColor()?.let { colors ->
            (findCachedView(ViewIds.nextPage) as ImageView).background.setTint(colors.backgroundColor)
            (findCachedView(ViewIds.nextPage) as ImageView).drawable.setTint(colors.arrowColor)
        }
    }

    /**
     * Runs the transition registered for moving from [from] to [to], if any
     */
    fun animateTransition(to: OnboardingStep, from: OnboardingStep) {
        // The outer when matches the step being left and the inner when matches the target, giving
        // a nullable function reference bound to this. For example, LISTS to SCHEDULE yields
        // transitionFromListsToSchedule, while SCHEDULE to WELCOME falls to null.
        val transition = when (from) {
            // INITIAL can only move on to WELCOME, and its transition is named for the target
            // alone.
            OnboardingStep.INITIAL -> when (to) {
                OnboardingStep.WELCOME -> { 
                    this::transitionToWelcome 
                }
                else -> null
            }
            
            OnboardingStep.WELCOME -> when (to) {
                OnboardingStep.ACTION_CARDS -> { 
                    this::transitionFromWelcomeToActionCards 
                }
                else -> null
            }
            
            // ACTION_CARDS has transitions both back to WELCOME and forward to LISTS, so the user
            // can step in either direction.
            OnboardingStep.ACTION_CARDS -> when (to) {
                OnboardingStep.WELCOME -> { 
                    this::transitionFromActionCardsToWelcome 
                }
                OnboardingStep.LISTS -> { 
                    this::transitionFromActionCardsToLists 
                }
                else -> null
            }
            
            OnboardingStep.LISTS -> when (to) {
                OnboardingStep.ACTION_CARDS -> { 
                    this::transitionFromListsToActionCards 
                }
                OnboardingStep.SCHEDULE -> { 
                    this::transitionFromListsToSchedule 
                }
                else -> null
            }
            
            OnboardingStep.SCHEDULE -> when (to) {
                OnboardingStep.COMPLETING -> { 
                    this::transitionFromScheduleToCompleting 
                }
                OnboardingStep.LISTS -> { 
                    this::transitionFromScheduleToLists 
                }
                else -> null
            }
            
            // COMPLETING branches three ways: back to SCHEDULE, on to THANK_YOU, or to
            // START_TRIAL.
            OnboardingStep.COMPLETING -> when (to) {
                OnboardingStep.SCHEDULE -> { 
                    this::transitionFromCompletingToSchedule 
                }
                OnboardingStep.THANK_YOU -> { 
                    this::transitionFromCompletingToThankYou 
                }
                OnboardingStep.START_TRIAL -> { 
                    this::transitionFromCompletingToStartTrial 
                }
                else -> null
            }
            
            OnboardingStep.START_TRIAL -> when (to) {
                OnboardingStep.COMPLETING -> { 
                    this::transitionFromStartTrialToCompleting 
                }
                OnboardingStep.SIGN_IN -> { 
                    this::transitionFromStartTrialToSignIn 
                }
                else -> null
            }
            
            // No pair in this table has NETWORK_CHECK as its target, so entering that step never
            // animates here. Leaving it is covered for three targets.
            OnboardingStep.NETWORK_CHECK -> when (to) {
                OnboardingStep.START_TRIAL -> { 
                    this::transitionFromNetworkToStartTrial 
                }
                OnboardingStep.MEMBERSHIP -> { 
                    this::transitionFromNetworkCheckToMembership 
                }
                OnboardingStep.THANK_YOU -> { 
                    this::transitionFromNetworkCheckToThankYou 
                }
                else -> null
            }
            
            OnboardingStep.MEMBERSHIP -> when (to) {
                OnboardingStep.START_TRIAL -> { 
                    this::transitionFromMembershipToStartTrial 
                }
                OnboardingStep.THANK_YOU -> { 
                    this::transitionFromMembershipToThankYou 
                }
                else -> null
            }
            
            // SIGN_IN has four exits, the most of any step in this table, including the REGISTER
            // and PASSWORD sub-screens. Both of those sub-screens return only to SIGN_IN or
            // THANK_YOU.
            OnboardingStep.SIGN_IN -> when (to) {
                OnboardingStep.THANK_YOU -> { 
                    this::transitionSignInToThankYou 
                }
                OnboardingStep.START_TRIAL -> { 
                    this::transitionFromSignInToStartTrial 
                }
                OnboardingStep.REGISTER -> { 
                    this::transitionFromSignInToRegister 
                }
                OnboardingStep.PASSWORD -> { 
                    this::transitionFromSignInToPassword 
                }
                else -> null
            }
            
            OnboardingStep.REGISTER -> when (to) {
                OnboardingStep.SIGN_IN -> { 
                    this::transitionFromRegisterToSignIn 
                }
                OnboardingStep.THANK_YOU -> { 
                    this::transitionRegisterToThankYou 
                }
                else -> null
            }
            
            OnboardingStep.PASSWORD -> when (to) {
                OnboardingStep.SIGN_IN -> { 
                    this::transitionFromPasswordToSignIn 
                }
                OnboardingStep.THANK_YOU -> { 
                    this::transitionPasswordToThankYou 
                }
                else -> null
            }
            
            else -> null
        }
        // The reference is invoked only when a pair matched. No current step is stored here, so
        // the caller must track both steps and pass them in correctly.
        transition?.invoke()
    }

    /**
     * transitionTo has the same to-then-from argument order as animateTransition; swapping the
     * arguments silently picks the reverse transition or none.
     */
    fun transitionTo(to: OnboardingStep, from: OnboardingStep) = animateTransition(to, from)

    /**
     * findCachedViewById has the same behaviour as findCachedView.
     */
    fun findCachedViewById(id: Int) = findCachedView(id)

    /**
     * Get cached view or find and cache it
     */
    fun findCachedView(id: Int): View? {
        // The map is created on the first lookup rather than at construction.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A null from the map means either never cached or cached as null. Both cases call
        // findViewById again, so an id that is missing from the layout is searched on every call.
        if (view == null) {
            view = findViewById(id)
            // The result is stored even when it is null. Entries are never removed, so a view
            // replaced after its first lookup keeps returning the old instance.
            viewCache!![id] = view
        }
        return view
    }
}

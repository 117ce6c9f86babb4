package com.galdazo.actions.ui.onboarding

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.ViewIds
import com.galdazo.actions.ui.onboarding.transitions.finishActionCards as transitionFromActionCardsToLists
import com.galdazo.actions.ui.onboarding.transitions.showWelcomeAgain as transitionFromActionCardsToWelcome
import com.galdazo.actions.ui.onboarding.transitions.showCompletingSchedule as transitionFromCompletingToSchedule
import com.galdazo.actions.ui.onboarding.transitions.showCompletingThenTrial as transitionFromCompletingToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.showCompletingThankYou as transitionFromCompletingToThankYou
import com.galdazo.actions.ui.onboarding.transitions.showListsStep as transitionFromListsToActionCards
import com.galdazo.actions.ui.onboarding.transitions.showActionsThenSchedule as transitionFromListsToSchedule
import com.galdazo.actions.ui.onboarding.transitions.showStartTrialStep as transitionFromMembershipToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.showMembershipThankYou as transitionFromMembershipToThankYou
import com.galdazo.actions.ui.onboarding.transitions.showMembershipStep as transitionFromNetworkCheckToMembership
import com.galdazo.actions.ui.onboarding.transitions.showStartTrialThankYou as transitionFromNetworkCheckToThankYou
import com.galdazo.actions.ui.onboarding.transitions.showCompletingAfterThankYou as transitionFromNetworkToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.showSignInFromWelcome as transitionFromPasswordToSignIn
import com.galdazo.actions.ui.onboarding.transitions.showSignInAfterRegister as transitionFromRegisterToSignIn
import com.galdazo.actions.ui.onboarding.transitions.showScheduleStep as transitionFromScheduleToCompleting
import com.galdazo.actions.ui.onboarding.transitions.showListsFromSchedule as transitionFromScheduleToLists
import com.galdazo.actions.ui.onboarding.transitions.showPasswordStep as transitionFromSignInToPassword
import com.galdazo.actions.ui.onboarding.transitions.showRegisterStep as transitionFromSignInToRegister
import com.galdazo.actions.ui.onboarding.transitions.showTrialOffer as transitionFromSignInToStartTrial
import com.galdazo.actions.ui.onboarding.transitions.showWelcomeFromCompleting as transitionFromStartTrialToCompleting
import com.galdazo.actions.ui.onboarding.transitions.showSignInStep as transitionFromStartTrialToSignIn
import com.galdazo.actions.ui.onboarding.transitions.showActionCardsList as transitionFromWelcomeToActionCards
import com.galdazo.actions.ui.onboarding.transitions.showPasswordThankYou as transitionPasswordToThankYou
import com.galdazo.actions.ui.onboarding.transitions.showRegisterThankYou as transitionRegisterToThankYou
import com.galdazo.actions.ui.onboarding.transitions.showSignInThankYou as transitionSignInToThankYou
import com.galdazo.actions.ui.onboarding.transitions.showWelcome as transitionToWelcome

/**
 * Views are looked up once and kept for the life of this layout. A child that is later replaced
 * keeps its first-found instance here.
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
        // The next-page view must exist and be an ImageView. Otherwise the cast throws on every
        // step, including the ones that hide it.
        when (step) {
            // These steps hide the arrow. Every other step, including ones added to OnboardingStep
            // later, shows it through the else branch.
            OnboardingStep.INITIAL,
            OnboardingStep.START_TRIAL,
            OnboardingStep.SIGN_IN,
            OnboardingStep.COMPLETING -> {
                (findCachedViewById(ViewIds.nextPage) as ImageView).visibility = View.GONE
            }
            else -> {
                (findCachedViewById(ViewIds.nextPage) as ImageView).visibility = View.VISIBLE
            }
        }
        
        // Update colors if needed
        step.buttonColor()?.let { colors ->
            (findCachedViewById(ViewIds.nextPage) as ImageView).background.setTint(colors.getBackgroundColor())
            (findCachedViewById(ViewIds.nextPage) as ImageView).drawable.setTint(colors.getArrowColor())
        }
    }

    /**
     * Runs the transition registered for moving from [from] to [to], if any
     */
    fun transitionTo(to: OnboardingStep, from: OnboardingStep) {
        // The parameters come in (to, from) order, but this table is keyed on the source step
        // first. Swapping the arguments at a call site matches the wrong row and usually runs
        // nothing.
        val transition = when (from) {
            // Any pair not listed here resolves to null and does nothing. That covers the same
            // step on both sides, skipped steps such as WELCOME to LISTS, and any move out of
            // THANK_YOU.
            OnboardingStep.INITIAL -> when (to) {
                OnboardingStep.WELCOME -> { 
                    ::transitionToWelcome 
                }
                else -> null
            }
            
            OnboardingStep.WELCOME -> when (to) {
                OnboardingStep.ACTION_CARDS -> { 
                    ::transitionFromWelcomeToActionCards 
                }
                else -> null
            }
            
            OnboardingStep.ACTION_CARDS -> when (to) {
                OnboardingStep.WELCOME -> { 
                    ::transitionFromActionCardsToWelcome 
                }
                OnboardingStep.LISTS -> { 
                    ::transitionFromActionCardsToLists 
                }
                else -> null
            }
            
            OnboardingStep.LISTS -> when (to) {
                OnboardingStep.ACTION_CARDS -> { 
                    ::transitionFromListsToActionCards 
                }
                OnboardingStep.SCHEDULE -> { 
                    ::transitionFromListsToSchedule 
                }
                else -> null
            }
            
            OnboardingStep.SCHEDULE -> when (to) {
                OnboardingStep.COMPLETING -> { 
                    ::transitionFromScheduleToCompleting 
                }
                OnboardingStep.LISTS -> { 
                    ::transitionFromScheduleToLists 
                }
                else -> null
            }
            
            OnboardingStep.COMPLETING -> when (to) {
                OnboardingStep.SCHEDULE -> { 
                    ::transitionFromCompletingToSchedule 
                }
                OnboardingStep.THANK_YOU -> { 
                    ::transitionFromCompletingToThankYou 
                }
                OnboardingStep.START_TRIAL -> { 
                    ::transitionFromCompletingToStartTrial 
                }
                else -> null
            }
            
            OnboardingStep.START_TRIAL -> when (to) {
                OnboardingStep.COMPLETING -> { 
                    ::transitionFromStartTrialToCompleting 
                }
                OnboardingStep.SIGN_IN -> { 
                    ::transitionFromStartTrialToSignIn 
                }
                else -> null
            }
            
            // No row leads into NETWORK_CHECK, so this layout never animates a move into it. It
            // only animates moves out of it.
            OnboardingStep.NETWORK_CHECK -> when (to) {
                OnboardingStep.START_TRIAL -> { 
                    ::transitionFromNetworkToStartTrial 
                }
                OnboardingStep.MEMBERSHIP -> { 
                    ::transitionFromNetworkCheckToMembership 
                }
                OnboardingStep.THANK_YOU -> { 
                    ::transitionFromNetworkCheckToThankYou 
                }
                else -> null
            }
            
            OnboardingStep.MEMBERSHIP -> when (to) {
                OnboardingStep.START_TRIAL -> { 
                    ::transitionFromMembershipToStartTrial 
                }
                OnboardingStep.THANK_YOU -> { 
                    ::transitionFromMembershipToThankYou 
                }
                else -> null
            }
            
            // SIGN_IN is the only step with four exits. REGISTER and PASSWORD can each go back to
            // it or finish at THANK_YOU.
            OnboardingStep.SIGN_IN -> when (to) {
                OnboardingStep.THANK_YOU -> { 
                    ::transitionSignInToThankYou 
                }
                OnboardingStep.START_TRIAL -> { 
                    ::transitionFromSignInToStartTrial 
                }
                OnboardingStep.REGISTER -> { 
                    ::transitionFromSignInToRegister 
                }
                OnboardingStep.PASSWORD -> { 
                    ::transitionFromSignInToPassword 
                }
                else -> null
            }
            
            OnboardingStep.REGISTER -> when (to) {
                OnboardingStep.SIGN_IN -> { 
                    ::transitionFromRegisterToSignIn 
                }
                OnboardingStep.THANK_YOU -> { 
                    ::transitionRegisterToThankYou 
                }
                else -> null
            }
            
            OnboardingStep.PASSWORD -> when (to) {
                OnboardingStep.SIGN_IN -> { 
                    ::transitionFromPasswordToSignIn 
                }
                OnboardingStep.THANK_YOU -> { 
                    ::transitionPasswordToThankYou 
                }
                else -> null
            }
            
            else -> null
        }
        // The transitions are given this layout. They run synchronously on the caller's thread,
        // which must be the UI thread since they act on views.
        transition?.invoke(this)
    }

    /**
     * Get cached view or find and cache it
     */
    fun findCachedViewById(id: Int): View? {
        // The map is created lazily on the first lookup.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A lookup that returns null is stored as null, so the next call retries findViewById.
        // Only views that were found stay cached.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}

/*
 * Builds the TransitionSets that animate each onboarding scene change. ChangeBounds moves titles
 * and descriptions to their new layout positions, Fade shows or hides containers, and
 * ScaleTransition acts on cards and containers. Each child targets one view id through addTarget,
 * so a set leaves all other views alone. Every call returns a fresh set, and
 * createListsWithCardTransition extends the result of createListsTransition. Children start
 * together and are staggered by their start delays, so a set lasts as long as its largest delay
 * plus duration; most children overshoot, and higher tension pushes the view further past its
 * target before it settles.
 */
package com.galdazo.actions.ui.onboarding.transitions

import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

import androidx.transition.TransitionSet

import androidx.transition.ChangeBounds
import androidx.transition.Fade

import com.galdazo.actions.release.R
import com.galdazo.actions.util.ScaleTransition

/**
 * The title moves first and the description 100 ms later, each over 800 ms, so the set ends at 900
 * ms; no ordering is set, and a new TransitionSet plays its children together by default.
 */
internal fun createListsTransition() = TransitionSet().also {
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 0
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.listsTitle)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 100
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.listsDescription)
    })
}

/**
 * listCardView scales from 0 to 1000 ms while the title and description wait 500 and 600 ms, so
 * the text moves as the card's scale nears its end and the whole set lasts 1400 ms.
 */
internal fun createActionCardsExitTransition(): TransitionSet = TransitionSet().also {
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 500
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.actionCardsTitle)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 600
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.actionCardsDescription)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 1_000
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.listCardView)
    })
}

/**
 * Stagger in the reverse order of the exit set: the card moves at 0 ms, the title at 100 ms and
 * the description at 200 ms, each for 800 ms, so the set ends at 1000 ms.
 */
internal fun createActionCardsEnterTransition(): TransitionSet = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(ChangeBounds().apply {
        duration = 800
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.listCardView)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 100
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.actionCardsTitle)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 200
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.actionCardsDescription)
    })
}

/**
 * The description trails the title by only 20 ms, so the two move almost as one; the 300 ms
 * background fade ends well before the 820 ms of text motion.
 */
internal fun createWelcomeTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 0
        interpolator = OvershootInterpolator(0.5F)
        addTarget(R.id.welcomeTitle)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 20
        interpolator = OvershootInterpolator(0.5F)
        addTarget(R.id.welcomeDescription)
    })
    it.addTransition(Fade().apply {
        interpolator = DecelerateInterpolator()
        addTarget(R.id.welcomeBackground)
        duration = 300
    })
}

/**
 * signInContainer fades and scales from 0 ms while registerContainer starts 100 ms later; both run
 * 600 ms, so the set ends at 700 ms.
 */
internal fun createMembershipTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        startDelay = 100
        addTarget(R.id.registerContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        startDelay = 100
        addTarget(R.id.registerContainer)
    })
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        addTarget(R.id.signInContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        // Tension 1.5 gives signInContainer a stronger overshoot than the 0.5 used on the text
        // transitions.
        interpolator = OvershootInterpolator(1.5F)
        addTarget(R.id.signInContainer)
    })
}

/**
 * startTrialContainer leads at 0 ms with a tension 1.5 overshoot and membershipContainer follows
 * 100 ms later, so the set ends at 700 ms.
 */
internal fun createInitialTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        addTarget(R.id.startTrialContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        interpolator = OvershootInterpolator(1.5F)
        addTarget(R.id.startTrialContainer)
    })
    it.addTransition(Fade().apply {
        duration = 600
        startDelay = 100
        interpolator = DecelerateInterpolator()
        addTarget(R.id.membershipContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        startDelay = 100
        addTarget(R.id.membershipContainer)
    })
}


/**
 * Same pattern as createMembershipTransition, with passwordContainer in place of registerContainer.
 */
internal fun createRegisterTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        startDelay = 100
        addTarget(R.id.passwordContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        startDelay = 100
        addTarget(R.id.passwordContainer)
    })
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        addTarget(R.id.signInContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        interpolator = OvershootInterpolator(1.5F)
        addTarget(R.id.signInContainer)
    })
}

/**
 * Here startTrialContainer is the delayed pair at 100 ms, while signInContainer leads at 0 ms with
 * a tension 1.5 overshoot; the set ends at 700 ms.
 */
internal fun createSignInTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        startDelay = 100
        addTarget(R.id.startTrialContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        startDelay = 100
        addTarget(R.id.startTrialContainer)
    })
    it.addTransition(Fade().apply {
        duration = 600
        interpolator = DecelerateInterpolator()
        addTarget(R.id.signInContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        interpolator = OvershootInterpolator(1.5F)
        addTarget(R.id.signInContainer)
    })
}

/**
 * Half-length form of createSignInTransition for startTrialContainer only; tension 2 gives a
 * stronger overshoot over 300 ms.
 */
internal fun createStartTrialShortTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(Fade().apply {
        duration = 300
        interpolator = DecelerateInterpolator()
        addTarget(R.id.startTrialContainer)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 300
        interpolator = OvershootInterpolator(2f)
        addTarget(R.id.startTrialContainer)
    })
}

/**
 * A single ChangeBounds on thankYouTitle, still wrapped in a TransitionSet like every other scene
 * builder here.
 */
internal fun createThankYouTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(ChangeBounds().apply {
        duration = 800
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.thankYouTitle)
    })
}

/**
 * A staged reveal: the title runs 0 to 800 ms, the description 100 to 900 ms and the card scale
 * 300 to 900 ms. invisibleButton fades only from 800 to 900 ms, starting as the title settles, so
 * it changes after the rest has nearly finished.
 */
internal fun createCompletingTransition(): TransitionSet = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 0
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.completingTitle)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 100
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.completingDescription)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 600
        startDelay = 300
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.card)
    })
    it.addTransition(Fade().apply {
        duration = 100
        startDelay = 800
        interpolator = DecelerateInterpolator()
        addTarget(R.id.invisibleButton)
    })
}

/**
 * Adds a 1500 ms scale on listCardView to a fresh lists set, so the card outlasts the 900 ms of
 * text motion and the set ends at 1500 ms.
 */
internal fun createListsWithCardTransition() = createListsTransition().apply {
    addTransition(ScaleTransition().apply {
        duration = 1_500
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.listCardView)
    })
}

/**
 * The title and description both start at 200 ms and end at 1000 ms, after the card, whose scale
 * and fade both run from 0 to 800 ms; tension 1.1 gives the card more bounce than the text.
 */
internal fun createScheduleTransition() = TransitionSet().also {
    it.ordering = TransitionSet.ORDERING_TOGETHER
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 200
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.scheduleTitle)
    })
    it.addTransition(ChangeBounds().apply {
        duration = 800
        startDelay = 200
        interpolator = OvershootInterpolator(0.5f)
        addTarget(R.id.scheduleDescription)
    })
    it.addTransition(ScaleTransition().apply {
        duration = 800
        interpolator = OvershootInterpolator(1.1f)
        addTarget(R.id.scheduleListCardView)
    })
    it.addTransition(Fade().apply {
        duration = 800
        interpolator = DecelerateInterpolator()
        addTarget(R.id.scheduleListCardView)
    })
}

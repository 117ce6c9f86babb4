/*
 * Animates the onboarding screen from one step to the next by rebuilding ConstraintSet objects for
 * its containers and transitioning between them. Each show or finish function gets a layout's
 * constraints through getCachedConstraints, edits that copy (visibility, scale, anchors to
 * guidelines) and passes it to runTransition, which begins a delayed transition on the onboarding
 * container before applying the constraints. Exit steps first scale and fade the outgoing
 * container with an AnimatorSet, and do their follow-up layout work in the block handed to
 * addResetListener. Chained steps such as the thank-you fade and the completing card start from
 * transition listeners rather than in sequence. layoutCache is shared by every function here and
 * keeps one inflated set per layout id.
 */
package com.galdazo.actions.ui.onboarding.transitions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.onboarding.OnBoardingConstraintLayout
import com.galdazo.actions.ui.onboarding.SwipeableActionAdapter
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.util.setScale

// Constraint sets cloned from layout resources, cached by layout id
private val layoutCache = mutableMapOf<Int, ConstraintSet>()

/**
 * Scales the completing container to 0.9 while fading it out. The block given to addResetListener
 * then snaps that container back to its layout constraints and starts the schedule card
 * transition, so the schedule card is started from that block and not from this function.
 */
fun showCompletingSchedule(layout: OnBoardingConstraintLayout) {
    // Scale and fade completing container
    val scaleDown = (layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    // The scale and alpha animators target the same container, so they finish together under the
    // set below.
    val fadeOut = (layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout).animateAlpha(1f, 0f)
    (layout.findCachedViewById(ViewIds.completingContainer) as View)
        .findViewById<ImageView>(ViewIds.invisibleButton).visibility = View.INVISIBLE
    // Setting the duration on the AnimatorSet applies it to both child animators, so scale and
    // fade each run 200 ms after a 50 ms delay.
    val animatorSet = AnimatorSet().apply {
        duration = 200
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout) {
        // Applying fresh constraints clears the scale and visibility edits that
        // buildCompletingLayout made on an earlier pass, so the completing container matches its
        // layout resource again.
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
        layout.runTransition(
            layout.getScheduleCardConstraints(), createScheduleTransition(),
            layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout
        )
    }
    animatorSet.start()
    // Runs right after start(), while the fade is still in progress, and does not wait for it to
    // finish.
    layout.resetActionCards()
}

/**
 * Puts the screen back at the welcome step. Cards and list colors are reset, and the onboarding
 * and action-card containers are snapped to their layout-resource constraints with no transition.
 * After that, showWelcome animates the welcome text in.
 */
fun showWelcomeAgain(layout: OnBoardingConstraintLayout) {
    layout.hideActionCards()
    layout.resetListColors()
    val onBoardingConstraintLayout = layout.getOnBoardingConstraints()
    // applyTo is called without beginDelayedTransition, so this change is a jump and is not
    // animated.
    onBoardingConstraintLayout.applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)

    val actionCardsConstraintLayout = layout.buildActionCardsConstraints()
    actionCardsConstraintLayout.applyTo(layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout?)

    // Runs after both snaps, so the welcome transition starts from the reset layout rather than
    // from whatever step came before.
    showWelcome(layout)
}

/**
 * Moves the actions container to the list layout, in which the list card is scaled to 0.75 and the
 * list text sits on the bottom guideline. It does this with the action-cards exit transition and
 * starts a 1000 ms list-color animation.
 */
fun showActionsFinal(layout: OnBoardingConstraintLayout) {
    layout.runTransition(
        layout.buildListConstraints(), createActionCardsExitTransition(),
        layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout
    )

    // Passes the same colors and duration as showListsFromSchedule. showActionsThenSchedule and
    // showListsStep pass the first two colors swapped and the last two swapped.
    layout.animateListColors(Color.parseColor("#000000"), Color.parseColor("#1C95A0"), Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), 1_000)
}

/**
 * Brings the lists back after the schedule step. It snaps the schedule container to its layout
 * constraints, transitions the actions container to the list layout, and then scales the container
 * up from 0.9 and fades it in from 0.
 */
fun showListsFromSchedule(layout: OnBoardingConstraintLayout) {
    layout.getScheduleConstraints().applyTo(layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout?)
    layout.runTransition(
        layout.buildListConstraints(), createListsFromScheduleTransition(),
        layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout
    )
    // The scale and alpha written just below are set after the constraints are applied, so the
    // animators start from 0.9 scale and 0 alpha and not from the values the previous step left.
    layout.resetActionCards()

    (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).scaleX = 0.9f
    (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).scaleY = 0.9f
    (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).alpha = 0f

    // Scale and fade actions container in
    val scaleUp = (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).animateScale(0.9f, 1f)
    // Both animators finish at scale 1 and alpha 1, which undoes the 0.9 scale and 0 alpha that
    // showActionsThenSchedule leaves on this container.
    val fadeIn = (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).animateAlpha(0f, 1f)
    // Runs for 200 ms after a 50 ms delay, the same timing as the completing exit in
    // showCompletingSchedule.
    val animatorSet = AnimatorSet().apply {
        duration = 200
        startDelay = 50
        playTogether(scaleUp, fadeIn)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout) {}
    animatorSet.start()

    // The color animation starts together with the constraint transition and the fade-in, not
    // after them.
    layout.animateListColors(Color.parseColor("#000000"), Color.parseColor("#1C95A0"), Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), 1_000)
}

/**
 * Leaves the actions list for the schedule step. It animates the list colors for 400 ms, grows the
 * actions container to 1.3 while fading it out, and at the same time transitions the schedule card
 * in.
 */
fun showActionsThenSchedule(layout: OnBoardingConstraintLayout) {
    layout.animateListColors(Color.parseColor("#1C95A0"), Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), 400)

    // Scale and fade actions container (Full screen to show completing)
    val scaleUp = (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).animateScale(1f, 1.3f).apply {
        // Both the end and the cancel paths leave the container at 0.9 scale. That is the start
        // value showListsFromSchedule uses for its scale-up, so the next entrance does not jump.
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).scaleX = 0.9f
                (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).scaleY = 0.9f
            }

            // Each of the scale writes at this point runs after the alpha animator has already
            // brought the container to 0, so the size change cannot be seen.
            override fun onAnimationEnd(animation: Animator) {
                (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).scaleX = 0.9f
                (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).scaleY = 0.9f
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}
        })
    }
    val fadeOut = (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).animateAlpha(1f, 0f)
    // 350 ms is longer than the 200 ms exits elsewhere, to give the 1.3 scale-up time to play.
    val animatorSet = AnimatorSet().apply {
        duration = 350
        startDelay = 50
        playTogether(scaleUp, fadeOut)
    }
    // Restores the action-card constraints on the actions container once the animators finish,
    // ready for the next time the cards are shown.
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout) {
        layout.buildActionCardsConstraints().applyTo(layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout?)
    }
    animatorSet.start()

    // Unlike showCompletingSchedule, the schedule transition starts right away and runs at the
    // same time as the actions fade-out.
    layout.runTransition(
        layout.getScheduleCardConstraints(), createScheduleTransition(),
        layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout
    )

    layout.resetActionCards()
}

/**
 * Returns the thank-you and start-trial containers to their layout constraints before
 * showCompletingThenTrial runs. This clears any title move or visibility change from an earlier
 * thank-you or network message.
 */
fun showCompletingAfterThankYou(layout: OnBoardingConstraintLayout) {
    layout.getThankYouConstraints().applyTo(layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout?)
    layout.getStartTrialConstraints().applyTo(layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout?)
    showCompletingThenTrial(layout)
}

/**
 * Hides the completing card and offers the trial. The card-down animation runs first, and the
 * completing fade starts from its callback. Meanwhile the onboarding container shows the
 * start-trial container with a 500 ms transition delayed by 250 ms.
 */
fun showCompletingThenTrial(layout: OnBoardingConstraintLayout) {
    // Scale and fade completing container
    val scaleDown = (layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout).animateAlpha(1f, 0f)
    // 300 ms with a 50 ms delay, the same timing every thank-you exit below uses.
    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    // Snaps the completing container back to its resource constraints after the fade.
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout) {
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
    }

    // The AnimatorSet is started only from the callback given to animateCardDown, so the container
    // fades only once the card has moved down.
    layout.animateCardDown { animatorSet.start() }

    // New position
    val showStartTrialConstraints = layout.getOnBoardingConstraints()
    // Edits a fresh copy of the onboarding constraints, so making the start-trial container
    // visible at full scale does not change the cached set.
    showStartTrialConstraints.apply {
        // Show start trial
        setVisibility(R.id.startTrialContainer, View.VISIBLE)
        setScale(R.id.startTrialContainer, 1f, 1f)
    }
    // Starts in the same call as animateCardDown and does not wait for it; the 250 ms start delay
    // is the only thing that puts it after the card motion.
    layout.runTransition(
        showStartTrialConstraints,
        createStartTrialShortTransition().apply {
            // setDuration and setStartDelay replace whatever timing
            // createStartTrialShortTransition set, for this instance only.
            setDuration(500L)
            setStartDelay(250L)
        },
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Moves from welcome to the action-card list. It starts the next-page animation and then runs a
 * dummy scroll. When the scroll ends, it hides the dummy view, snaps the welcome container back,
 * and transitions the actions container into the card layout prepared here.
 */
fun showActionCardsList(layout: OnBoardingConstraintLayout) {
    layout.animateNextPageIn()
    val constraints = layout.buildActionCardsConstraints().apply {
        // The list card's existing top and bottom anchors are cleared before it is pinned from the
        // parent top to the bottom guideline. Without the clear, an old anchor from the layout
        // resource could stay in place.
        clear(R.id.listCardView, ConstraintSet.TOP)
        clear(R.id.listCardView, ConstraintSet.BOTTOM)
        connect(R.id.listCardView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        connect(R.id.listCardView, ConstraintSet.BOTTOM, R.id.actionCardsListsBottomGuideline, ConstraintSet.BOTTOM)
        // The title's bottom and the description's top are both attached to the middle guideline,
        // so the two texts sit on either side of it.
        clear(R.id.actionCardsTitle, ConstraintSet.TOP)
        connect(R.id.actionCardsTitle, ConstraintSet.BOTTOM, R.id.actionCardsTextMiddleGuideline, ConstraintSet.TOP)
        clear(R.id.actionCardsDescription, ConstraintSet.TOP)
        connect(R.id.actionCardsDescription, ConstraintSet.TOP, R.id.actionCardsTextMiddleGuideline, ConstraintSet.BOTTOM)
    }

    // The listener below is attached before the transition runs, so onTransitionStart fires for
    // this run.
    val transition = createActionCardsEnterTransition()
    transition.addListener(object : Transition.TransitionListener {
        override fun onTransitionStart(transition: Transition) {
            // Every page except adapter position 1 plays the entrance animation when the
            // transition starts. The cast needs a laid-out view holder at each of those positions.
            pageIndices().filter { it != 1 }.forEach { pageIndex ->
                val holder = (layout.findCachedViewById(ViewIds.list) as RecyclerView)
                    .findViewHolderForAdapterPosition(pageIndex) as SwipeableActionAdapter.SwipeItemViewHolder
                holder.playEntranceAnimation(1f, 0.9f, 1f, 0.5f, false, duration = 1_000)
            }
        }

        override fun onTransitionCancel(transition: Transition) {
            // If the transition is cancelled, the list colors are reset rather than left partway.
            layout.resetListColors()
        }

        override fun onTransitionPause(transition: Transition) {}

        override fun onTransitionResume(transition: Transition) {}

        override fun onTransitionEnd(transition: Transition) {}
    })

    // Scroll distance derived from the actions container height and a 50dp step
    val actionsHeight = (layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout).height
    // The scroll distance is height/step plus (height*0.35)/(step*0.35), and the 0.35 cancels, so
    // the result is 2*height/step. For example, a 1000 px container with a 100 px step gives 10 +
    // 350/35 = 20.
    val stepHeight = DimensionUtils.dpToPx(layout.context, 50f)
    val height = actionsHeight.toFloat()
    val step = stepHeight.toFloat()
    val actualScrollDy = height / step + height * 0.35f / (step * 0.35f)

    // Everything that changes the actions container happens in onAnimationEnd, so the card layout
    // is applied only after the dummy scroll has finished.
    layout.animateScrollDummy(actualScrollDy).apply {
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                (layout.findCachedViewById(ViewIds.nextPageDummy) as ImageView).visibility = View.GONE
                // Snapping the welcome container to its resource constraints undoes the text
                // anchors and background visibility that showWelcome set.
                layout.getWelcomeConstraints().applyTo(layout.findCachedViewById(ViewIds.welcomeContainer) as ConstraintLayout?)
                // Uses the constraints and the transition built above, including the listener that
                // starts the page entrance animations.
                layout.runTransition(
                    constraints, transition,
                    layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout
                )
                layout.resetActionCards()
            }

            // The dummy view is shown only for the length of the scroll. It is set to GONE again
            // in onAnimationEnd.
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                (layout.findCachedViewById(ViewIds.nextPageDummy) as ImageView).visibility = View.VISIBLE
            }
        })
    }.start()
}

/**
 * Shows the lists with a card in full view. It animates the list colors for 800 ms, plays the
 * entrance animations of all pages, and transitions the actions container so the card is at scale
 * 1 and the list texts drop below the container.
 */
fun showListsStep(layout: OnBoardingConstraintLayout) {
    layout.animateListColors(Color.parseColor("#1C95A0"), Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), 800)

    // Position 1 gets 1f for all four leading values. Every other position gets 0.9f and 0.5f in
    // the second and fourth places, so it ends in a different state from position 1.
    pageIndices().forEach { pageIndex ->
        if (pageIndex == 1) {
            val holder = (layout.findCachedViewById(ViewIds.list) as RecyclerView)
                .findViewHolderForAdapterPosition(pageIndex) as SwipeableActionAdapter.SwipeItemViewHolder
            holder.playEntranceAnimation(1f, 1f, 1f, 1f, true, 0f, 1f)
        } else {
            val holder = (layout.findCachedViewById(ViewIds.list) as RecyclerView)
                .findViewHolderForAdapterPosition(pageIndex) as SwipeableActionAdapter.SwipeItemViewHolder
            holder.playEntranceAnimation(1f, 0.9f, 1f, 0.5f, true, 0f, 1f)
        }
    }

    // Starts from the action-card constraints and pins the list card as showActionCardsList does.
    // It keeps scale 1 here, whereas buildListConstraints uses 0.75.
    val constraints = layout.buildActionCardsConstraints().apply {
        connect(R.id.listCardView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        connect(R.id.listCardView, ConstraintSet.BOTTOM, R.id.actionCardsListsBottomGuideline, ConstraintSet.BOTTOM)
        setScale(R.id.listCardView, 1f, 1f)
        clear(R.id.listsTitle, ConstraintSet.TOP)
        // Tying the top of the list title to the parent's bottom moves it to the container's lower
        // edge and beyond, out of view. The description is handled the same way below.
        connect(R.id.listsTitle, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        clear(R.id.listsDescription, ConstraintSet.TOP)
        connect(R.id.listsDescription, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        clear(R.id.actionCardsTitle, ConstraintSet.TOP)
        connect(R.id.actionCardsTitle, ConstraintSet.BOTTOM, R.id.actionCardsTextMiddleGuideline, ConstraintSet.TOP)
        clear(R.id.actionCardsDescription, ConstraintSet.TOP)
        connect(R.id.actionCardsDescription, ConstraintSet.TOP, R.id.actionCardsTextMiddleGuideline, ConstraintSet.BOTTOM)
    }

    // Runs after the entrance animations have been started, so the page animations and the
    // constraint transition overlap.
    layout.runTransition(
        constraints, createListsWithCardTransition(),
        layout.findCachedViewById(ViewIds.actionsContainer) as ConstraintLayout
    )

    layout.resetActionCards()
}

/**
 * Moves from the schedule to the completing step. The completing card transitions in while
 * ValueAnimators shrink the schedule container to 0.9 and fade it to 0, both over 350 ms.
 */
fun showScheduleStep(layout: OnBoardingConstraintLayout) {
    layout.runTransition(
        layout.buildCompletingLayout(), createCompletingTransition(),
        layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout
    )

    AnimatorSet().apply {
        // A plain ValueAnimator is used, so scale is written to the view in an update listener on
        // every frame.
        val scaleDown = ValueAnimator.ofFloat(1f, 0.9f).apply {
            addUpdateListener {
                val scale = it.animatedValue as Float
                (layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout).apply {
                    scaleX = scale
                    scaleY = scale
                }
            }
        }
        val fadeOut = ValueAnimator.ofFloat(1f, 0f).apply {
            addUpdateListener {
                val alpha = it.animatedValue as Float
                (layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout).alpha = alpha
            }
        }
        // No start delay here, unlike the 50 ms used by the other exits.
        duration = 350
        playTogether(scaleDown, fadeOut)
        addListener(object : AnimatorListenerAdapter() {
            // On cancel the schedule container gets back full scale and alpha, but its constraints
            // are not reapplied.
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                (layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout).apply {
                    scaleX = 1f
                    scaleY = 1f
                    alpha = 1f
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // After the fade, the schedule container is snapped to its resource constraints,
                // which undoes getScheduleCardConstraints. Scale and alpha are then reset, so the
                // next time it is shown it starts visible.
                layout.getScheduleConstraints().applyTo(layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout?)
                (layout.findCachedViewById(ViewIds.scheduleContainer) as ConstraintLayout).apply {
                    scaleX = 1f
                    scaleY = 1f
                    alpha = 1f
                }
            }
        })
    }.start()
}

/**
 * Shows the start-trial container inside the onboarding container using the initial transition.
 * The constraints come from a fresh copy of the onboarding constraints.
 */
fun showStartTrialStep(layout: OnBoardingConstraintLayout) {
    // New position
    val constraints = layout.getOnBoardingConstraints().apply {
        // Show start trial
        setVisibility(R.id.startTrialContainer, View.VISIBLE)
        setScale(R.id.startTrialContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createInitialTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Shows the password container at full scale using the register transition.
 */
fun showPasswordStep(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.passwordContainer, View.VISIBLE)
        setScale(R.id.passwordContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createRegisterTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Leaves the password step. The card moves down first, and then the password container shrinks and
 * fades. The block then starts the thank-you transition and returns the completing and onboarding
 * containers to their resource constraints.
 */
fun showPasswordThankYou(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.passwordContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.passwordContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    // The fresh onboarding constraints do not carry the VISIBLE and scale edits from
    // showPasswordStep, so applying them undoes that step.
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.passwordContainer) as ConstraintLayout) {
        layout.runThankYouTransition()
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
        // This call comes after runThankYouTransition's beginDelayedTransition on the onboarding
        // container, and that transition also captures changes made to the same scene root before
        // the next frame.
        layout.getOnBoardingConstraints().applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Same sequence as showPasswordThankYou, applied to the sign-in container.
 */
fun showSignInThankYou(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.signInContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.signInContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.signInContainer) as ConstraintLayout) {
        layout.runThankYouTransition()
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
        layout.getOnBoardingConstraints().applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Same sequence as showPasswordThankYou, applied to the register container.
 */
fun showRegisterThankYou(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.registerContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.registerContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.registerContainer) as ConstraintLayout) {
        layout.runThankYouTransition()
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
        layout.getOnBoardingConstraints().applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Same pattern for the start-trial container. Here the onboarding constraints also set the
 * start-trial container to GONE explicitly before being applied.
 */
fun showStartTrialThankYou(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout) {
        layout.runThankYouTransition()
        layout.getOnBoardingConstraints().apply {
            // The GONE is an edit on a copy, so the cached onboarding constraints keep their
            // resource visibility.
            setVisibility(R.id.startTrialContainer, View.GONE)
        }.applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Same pattern for the membership container, which is set to GONE in the applied onboarding
 * constraints.
 */
fun showMembershipThankYou(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.membershipContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.membershipContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.membershipContainer) as ConstraintLayout) {
        layout.runThankYouTransition()
        layout.getOnBoardingConstraints().apply {
            setVisibility(R.id.membershipContainer, View.GONE)
        }.applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Fades out the completing container and then runs the thank-you transition. Only the completing
 * constraints are snapped back; the onboarding container is not touched.
 */
fun showCompletingThankYou(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout) {
        layout.runThankYouTransition()
        layout.getCompletingConstraints().applyTo(layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Used in place of a thank-you. The start-trial container fades out after the card moves down. It
 * is then snapped back and set to GONE, and the network title and description are made visible in
 * the thank-you container, with no thank-you transition.
 */
fun showNetworkMessage(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    val animatorSet = AnimatorSet().apply {
        duration = 300
        startDelay = 50
        playTogether(scaleDown, fadeOut)
    }
    animatorSet.addResetListener(layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout) {
        // Reapplying the start-trial resource constraints after the fade clears whatever scale or
        // anchors an earlier step set on its children.
        layout.getStartTrialConstraints().applyTo(layout.findCachedViewById(ViewIds.startTrialContainer) as ConstraintLayout?)

        val onBoardingConstraints = layout.getOnBoardingConstraints().apply {
            setVisibility(R.id.startTrialContainer, View.GONE)
        }
        onBoardingConstraints.applyTo(layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout?)

        // Visibility here is set by applyTo with no delayed transition, so the network texts
        // appear at once.
        layout.getThankYouConstraints().apply {
            setVisibility(R.id.networkTitle, View.VISIBLE)
            setVisibility(R.id.networkDescription, View.VISIBLE)
        }.applyTo(layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout?)
    }
    layout.animateCardDown { animatorSet.start() }
}

/**
 * Fades the thank-you container out once runThankYouTransition's transition has ended. The 800 ms
 * start delay keeps it on screen before the 250 ms fade.
 */
fun showThankYouFade(layout: OnBoardingConstraintLayout) {
    // Scale and fade
    val scaleDown = (layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout).animateScale(1f, 0.9f)
    val fadeOut = (layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout).animateAlpha(1f, 0f)

    AnimatorSet().apply {
        duration = 250
        startDelay = 800
        playTogether(scaleDown, fadeOut)
        addListener(object : AnimatorListenerAdapter() {
            // Both cancel and end call resetView and reapply the thank-you constraints. The
            // container is therefore restored the same way however the fade stops.
            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                (layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout).resetView()
                layout.getThankYouConstraints().applyTo(layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout?)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                (layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout).resetView()
                // Reapplying the resource constraints puts the title back in place after
                // runThankYouTransition moved it onto the text guideline.
                layout.getThankYouConstraints().applyTo(layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout?)
                Handler().postDelayed({ }, 400)
            }
        })
    }.start()
}

/**
 * Shows the sign-in container from the welcome step using the register transition.
 */
fun showSignInFromWelcome(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.signInContainer, View.VISIBLE)
        setScale(R.id.signInContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createRegisterTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Shows the sign-in container after registration using the membership transition.
 */
fun showSignInAfterRegister(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.signInContainer, View.VISIBLE)
        setScale(R.id.signInContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createMembershipTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Shows the sign-in container using the sign-in transition. Which of the three sign-in entries is
 * used depends only on where the caller comes from.
 */
fun showSignInStep(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.signInContainer, View.VISIBLE)
        setScale(R.id.signInContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createSignInTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Shows the register container using the membership transition.
 */
fun showRegisterStep(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.registerContainer, View.VISIBLE)
        setScale(R.id.registerContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createMembershipTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Shows the start-trial container, but with the sign-in transition rather than the initial one
 * that showStartTrialStep uses.
 */
fun showTrialOffer(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.startTrialContainer, View.VISIBLE)
        setScale(R.id.startTrialContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createSignInTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Snaps the thank-you container back before the membership container transitions in with the
 * initial transition.
 */
fun showMembershipStep(layout: OnBoardingConstraintLayout) {
    layout.getThankYouConstraints().applyTo(layout.findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout?)

    val constraints = layout.getOnBoardingConstraints().apply {
        setVisibility(R.id.membershipContainer, View.VISIBLE)
        setScale(R.id.membershipContainer, 1f, 1f)
    }
    layout.runTransition(
        constraints, createInitialTransition(),
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Returns the onboarding container to its resource constraints with the short start-trial
 * transition. Once that transition has ended, the completing card transitions in.
 */
fun showWelcomeFromCompleting(layout: OnBoardingConstraintLayout) {
    val transition = createStartTrialShortTransition()
    // The completing transition starts from this listener's onTransitionEnd, not together with the
    // onboarding transition below.
    transition.addListener(object : OnBoardingTransitionListener {
        // On cancel nothing runs, so the completing card is not shown if the first transition is
        // interrupted.
        override fun onTransitionCancel(transition: Transition) {}

        override fun onTransitionEnd(transition: Transition) {
            // Show completing
            layout.runTransition(
                layout.buildCompletingLayout(), createCompletingTransition(),
                layout.findCachedViewById(ViewIds.completingContainer) as ConstraintLayout
            )
        }
    })
    layout.runTransition(
        layout.getOnBoardingConstraints(), transition,
        layout.findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
    )
}

/**
 * Centers the welcome title and description on the middle guideline and makes the background
 * visible, using the welcome transition.
 */
fun showWelcome(layout: OnBoardingConstraintLayout) {
    val constraints = layout.getWelcomeConstraints().apply {
        // The top anchors are cleared so that only the new guideline anchors decide where the
        // texts go.
        clear(R.id.welcomeTitle, ConstraintSet.TOP)
        connect(R.id.welcomeTitle, ConstraintSet.BOTTOM, R.id.welcomeContainerMiddleGuideline, ConstraintSet.TOP)
        clear(R.id.welcomeDescription, ConstraintSet.TOP)
        connect(R.id.welcomeDescription, ConstraintSet.TOP, R.id.welcomeContainerMiddleGuideline, ConstraintSet.BOTTOM)
        setVisibility(R.id.welcomeBackground, View.VISIBLE)
    }
    layout.runTransition(
        constraints, createWelcomeTransition(),
        layout.findCachedViewById(ViewIds.welcomeContainer) as ConstraintLayout
    )

    // Called right after the transition is begun; it does not wait for the transition to end.
    layout.resetActionCards()
}

/**
 * Ends the action-card step. Each page plays its entrance animation with the first values and the
 * last two values swapped relative to showListsStep. Then the actions container goes to the list
 * layout, and list colors and cards are reset.
 */
fun finishActionCards(layout: OnBoardingConstraintLayout) {
    pageIndices().forEach { pageIndex ->
        if (pageIndex == 1) {
            val holder = (layout.findCachedViewById(ViewIds.list) as RecyclerView)
                .findViewHolderForAdapterPosition(pageIndex) as SwipeableActionAdapter.SwipeItemViewHolder
            // The last two arguments are 1f, 0f here and 0f, 1f in showListsStep.
            holder.playEntranceAnimation(1f, 1f, 1f, 1f, true, 1f, 0f)
        } else {
            val holder = (layout.findCachedViewById(ViewIds.list) as RecyclerView)
                .findViewHolderForAdapterPosition(pageIndex) as SwipeableActionAdapter.SwipeItemViewHolder
            holder.playEntranceAnimation(0.9f, 1f, 0.5f, 1f, true, 1f, 0f)
        }
    }

    // showActionsFinal starts a color animation, and resetListColors is called right after it in
    // the same pass.
    showActionsFinal(layout)
    layout.resetListColors()
    layout.resetActionCards()
}


// *** HELPERS ***

// Runs the thank-you transition, fading the thank-you container once it finishes
private fun OnBoardingConstraintLayout.runThankYouTransition() {
    // The receiver is saved under a name because, inside the anonymous listener below, this refers
    // to the listener.
    val layout = this
    // The title's bottom is attached to the top of the text guideline. showThankYouFade undoes
    // this later by reapplying the resource constraints.
    val constraints = getThankYouConstraints().apply {
        clear(R.id.thankYouTitle, ConstraintSet.TOP)
        connect(R.id.thankYouTitle, ConstraintSet.BOTTOM, R.id.thankYouTextGuideline, ConstraintSet.TOP)
    }
    // A new transition is created on each call, so the listener added below is attached to this
    // run only.
    val transition = createThankYouTransition()
    // showThankYouFade starts from this listener's onTransitionEnd, not immediately after
    // runTransition.
    transition.addListener(object : OnBoardingTransitionListener {
        // A cancelled thank-you transition never calls showThankYouFade, so the container is left
        // in place.
        override fun onTransitionCancel(transition: Transition) {}

        override fun onTransitionEnd(transition: Transition) {
            showThankYouFade(layout)
        }
    })
    // The thank-you container's constraints change, but the delayed transition is begun on the
    // onboarding container, the default scene root.
    runTransition(constraints, transition, findCachedViewById(ViewIds.thankYouContainer) as ConstraintLayout)
}

// Returns a fresh copy of the constraints of the given layout, cloning the layout only once
private fun OnBoardingConstraintLayout.getCachedConstraints(
    layoutId: Int
) = (layoutCache[layoutId] ?: ConstraintSet().apply {
    // The first request for a layout id inflates that layout resource and copies its constraints
    // into a new set.
    clone(context, layoutId)
    // Entries are never removed, so each layout is inflated at most once for the life of the
    // process, for every onboarding layout instance.
    layoutCache[layoutId] = this
}).let { cachedConstraints ->
    ConstraintSet().apply { clone(cachedConstraints) }
}

// Starts a delayed transition on the scene root and applies the constraints to the container
private fun OnBoardingConstraintLayout.runTransition(
    constraints: ConstraintSet,
    transition: Transition,
    container: ConstraintLayout = findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout,
    sceneRoot: ViewGroup = findCachedViewById(ViewIds.onBoardingContainer) as OnBoardingConstraintLayout
) {
    // The constraints are applied only after beginDelayedTransition has received the scene root and the transition.
    // Every call in this file passes only a container, so sceneRoot is always onBoardingContainer.
    TransitionManager.beginDelayedTransition(sceneRoot, transition)
    // Any ConstraintSet edits the caller made before this call are the end state that the
    // transition animates to.
    constraints.applyTo(container)
}

/**
 * Builds the list layout on top of the action-card constraints. The card runs from the parent top
 * to the bottom guideline, and the list title and description sit above and below that guideline.
 */
private fun OnBoardingConstraintLayout.buildListConstraints() = buildActionCardsConstraints().apply {
    connect(R.id.listCardView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
    connect(R.id.listCardView, ConstraintSet.BOTTOM, R.id.actionCardsListsBottomGuideline, ConstraintSet.BOTTOM)
    clear(R.id.listsTitle, ConstraintSet.TOP)
    connect(R.id.listsTitle, ConstraintSet.BOTTOM, R.id.actionCardsListsBottomGuideline, ConstraintSet.TOP)
    clear(R.id.listsDescription, ConstraintSet.TOP)
    connect(R.id.listsDescription, ConstraintSet.TOP, R.id.actionCardsListsBottomGuideline, ConstraintSet.BOTTOM)
    // At 0.75 the list card is smaller than the scale 1 that showListsStep and
    // buildCompletingLayout use.
    setScale(R.id.listCardView, 0.75f, 0.75f)
}

/**
 * Builds the shown state of the completing container. The title and description sit around the
 * middle guideline, the card hangs below the vertical middle guideline at scale 1, and the
 * invisible button is made visible.
 */
private fun OnBoardingConstraintLayout.buildCompletingLayout() = getCompletingConstraints().apply {
    clear(R.id.completingTitle, ConstraintSet.TOP)
    connect(R.id.completingTitle, ConstraintSet.BOTTOM, R.id.completingTextMiddleGuideline, ConstraintSet.TOP)
    clear(R.id.completingDescription, ConstraintSet.TOP)
    connect(R.id.completingDescription, ConstraintSet.TOP, R.id.completingTextMiddleGuideline, ConstraintSet.BOTTOM)

    clear(R.id.card, ConstraintSet.TOP)
    connect(R.id.card, ConstraintSet.TOP, R.id.verticalMiddleGuideline, ConstraintSet.BOTTOM)

    // This matches showCompletingSchedule, which sets the same button to INVISIBLE directly on the
    // view before the exit.
    setVisibility(R.id.invisibleButton, View.VISIBLE)

    setScale(R.id.card, 1f, 1f)
}

/**
 * Each getter below returns a new clone from getCachedConstraints, so callers can edit the result
 * with apply without changing what later callers receive.
 */
private fun OnBoardingConstraintLayout.buildActionCardsConstraints() = getCachedConstraints(R.layout.on_boarding_action_cards)

private fun OnBoardingConstraintLayout.getCompletingConstraints() = getCachedConstraints(R.layout.on_boarding_completing)

private fun OnBoardingConstraintLayout.getOnBoardingConstraints() = getCachedConstraints(R.layout.constraint_layout_on_boarding)

private fun OnBoardingConstraintLayout.getScheduleConstraints() = getCachedConstraints(R.layout.on_boarding_schedule)

private fun OnBoardingConstraintLayout.getStartTrialConstraints() = getCachedConstraints(R.layout.on_boarding_start_trial)

private fun OnBoardingConstraintLayout.getThankYouConstraints() = getCachedConstraints(R.layout.on_boarding_thank_you)

private fun OnBoardingConstraintLayout.getWelcomeConstraints() = getCachedConstraints(R.layout.on_boarding_welcome)

/**
 * Builds the shown state of the schedule container. The schedule list card is made visible at
 * scale 1, and the title and description are re-anchored to the schedule text middle guideline.
 */
private fun OnBoardingConstraintLayout.getScheduleCardConstraints() = getScheduleConstraints().apply {
    setScale(R.id.scheduleListCardView, 1f, 1f)
    // Set explicitly on the copy, so showing the card does not depend on the visibility in the
    // resource layout.
    setVisibility(R.id.scheduleListCardView, View.VISIBLE)
    clear(R.id.scheduleTitle, ConstraintSet.TOP)
    connect(R.id.scheduleTitle, ConstraintSet.BOTTOM, R.id.scheduleTextMiddleGuideline, ConstraintSet.TOP)
    clear(R.id.scheduleDescription, ConstraintSet.TOP)
    connect(R.id.scheduleDescription, ConstraintSet.TOP, R.id.scheduleTextMiddleGuideline, ConstraintSet.TOP)

    setScale(R.id.scheduleListCardView, 1f, 1f)
}

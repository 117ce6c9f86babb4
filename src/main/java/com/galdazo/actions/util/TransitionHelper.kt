/*
 * Builds fade and push transitions and uses them to swap the fragment in a container. Each replace
 * helper sets transitions on both fragments and plays the shared sound. It then replaces the
 * fragment and pushes a back-stack entry named after the new fragment's class.
 */
package com.galdazo.actions.util

import android.view.Gravity
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.rating.RatingFragment
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionPropagation

/**
 * Creates a fade transition to be used for fragment transitions.
 *
 * @param delayMillis The amount of delay before the animation begins.
 * @return A transition configured with an OvershootInterpolator and the given delay.
 */
fun createFadeTransition(delayMillis: Long = 0): Fade {
    val fadeTransition = Fade()
    fadeTransition.setInterpolator(OvershootInterpolator(0.7f))
    fadeTransition.setDuration(500L)
    fadeTransition.setStartDelay(delayMillis)
    return fadeTransition
}

/**
 * Forward pushes use the right edge and backward ones the left. A null propagation gives every
 * view the same start time.
 */
fun createPushTransition(forward: Boolean): Slide {
    val pushTransition = Slide()
    pushTransition.setInterpolator(OvershootInterpolator(0.45f))
    pushTransition.setDuration(600L)
    pushTransition.setSlideEdge(if (forward) Gravity.RIGHT else Gravity.LEFT)
    pushTransition.setPropagation(null as TransitionPropagation?)
    return pushTransition
}

/**
 * Sets both scale axes of a view in the ConstraintSet in one call.
 */
fun ConstraintSet.setScale(viewId: Int, scaleX: Float, scaleY: Float) {
    setScaleX(viewId, scaleX)
    setScaleY(viewId, scaleY)
}

fun replaceFragmentFade(newFragment: Fragment, currentFragment: Fragment, containerId: Int) {
    newFragment.enterTransition = createFadeTransition()
    currentFragment.exitTransition = createFadeTransition()
    SoundPlayer.playSound(SoundEffect.FadeScalePush)
    // When the current fragment has no FragmentManager, nothing is committed, though the sound has
    // already played.
    currentFragment.fragmentManager?.beginTransaction()?.apply {
        replace(containerId, newFragment, newFragment.javaClass.name)
        addToBackStack(newFragment.javaClass.name)
        commit()
    }
}

fun replaceFragmentWithRatingCheck(
    activity: MainActivity,
    newFragment: Fragment,
    currentFragment: Fragment,
    isRatingDisplayed: Boolean,
    containerId: Int
) {
    // Pops the RatingFragment entry and every entry above it. This only matches if that entry was
    // added under its class name, the way the replace helpers here name their entries.
    if (isRatingDisplayed) {
        activity.supportFragmentManager.popBackStack(RatingFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    replaceFragmentFade(newFragment, currentFragment, containerId)
}

fun replaceFragmentPush(newFragment: Fragment, currentFragment: Fragment, containerId: Int) {
    // Both fragments get the same pair, so whichever one enters slides in from the right and
    // whichever exits slides out to the left.
    newFragment.enterTransition = createPushTransition(true)
    newFragment.exitTransition = createPushTransition(false)
    currentFragment.enterTransition = createPushTransition(true)
    currentFragment.exitTransition = createPushTransition(false)
    SoundPlayer.playSound(SoundEffect.FadeScalePush)
    currentFragment.fragmentManager?.beginTransaction()?.apply {
        replace(containerId, newFragment, newFragment.javaClass.name)
        addToBackStack(newFragment.javaClass.name)
        commit()
    }
}

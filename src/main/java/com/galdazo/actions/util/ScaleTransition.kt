/*
 * Captures each view's scale before and after a scene change and animates both axes together
 * between them.
 */
package com.galdazo.actions.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.ViewGroup
import androidx.transition.Transition
import androidx.transition.TransitionValues

/**
 * Animates a target's scaleX/scaleY between the values before and after a scene change (e.g. the
 * scales a ConstraintSet sets with setScale).
 */
class ScaleTransition : Transition() {

    override fun captureStartValues(transitionValues: TransitionValues) = storeScales(transitionValues)

    override fun captureEndValues(transitionValues: TransitionValues) = storeScales(transitionValues)

    private fun storeScales(transitionValues: TransitionValues) {
        transitionValues.values[SCALE_X] = transitionValues.view.scaleX
        transitionValues.values[SCALE_Y] = transitionValues.view.scaleY
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        // A view present in only one scene gets no animator.
        if (startValues == null || endValues == null) return null
        // The casts rely on storeScales having stored boxed Floats under these keys.
        val startX = startValues.values[SCALE_X] as Float
        val startY = startValues.values[SCALE_Y] as Float
        val endX = endValues.values[SCALE_X] as Float
        val endY = endValues.values[SCALE_Y] as Float
        // Unchanged scales need no animator, so nothing runs.
        if (startX == endX && startY == endY) return null
        // Runs on the end view, setting it back to the start scale and animating to the end; e.g.
        // going from 1.0 to 0.5 halves it over the transition.
        return ObjectAnimator.ofPropertyValuesHolder(endValues.view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, startX, endX),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, startY, endY))
    }

    private companion object {
        /**
         * Keys are prefixed so they do not clash with values other transitions store for the same
         * view.
         */
        const val SCALE_X = "com.galdazo.actions:scale:scaleX"
        const val SCALE_Y = "com.galdazo.actions:scale:scaleY"
    }
}

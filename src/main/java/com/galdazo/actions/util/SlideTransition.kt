/*
 * Builds a Visibility transition that fades views in place when they appear, and slides them off
 * toward one edge while fading them out when they disappear. captureStartValues records each
 * view's translation and alpha. onAppear and onDisappear both hand those captured start values to
 * createSlideAnimator, which runs X, Y and alpha animators together.
 */
package com.galdazo.actions.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionValues
import androidx.transition.Visibility

/**
 * The edge only matters for disappearing views; it defaults to BOTTOM.
 */
class SlideTransition(private val slideEdge: Side = Side.BOTTOM) : Visibility() {
    override fun onAppear(
        sceneRoot: ViewGroup?,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator {
        // Passes appear = true; onDisappear passes false.
        return createSlideAnimator(sceneRoot, view, startValues, true);
    }

    override fun onDisappear(
        sceneRoot: ViewGroup?,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?,
    ): Animator {
        return createSlideAnimator(sceneRoot, view, startValues, false);
    }

    private fun createSlideAnimator(sceneRoot: ViewGroup?, view: View?, values: TransitionValues?, appear: Boolean): Animator {
        // Without a scene root or captured values, an empty AnimatorSet is returned, so nothing
        // moves.
        if (sceneRoot == null || values == null) return AnimatorSet()

        val endX = sceneRoot.width.toFloat()
        // Reads back the entries written in captureStartValues; a missing or non-Float entry falls back to 0, and
        // for alpha that means fully transparent.
        val startX = values.values?.get("android:fadeslide:translationX") as? Float ?: 0f
        // Appearing views always end at translation 0; disappearing ones end one scene-root width
        // or height past the chosen edge.
        val translateX = getSlideX(slideEdge, appear, endX)
        val animX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, translateX)

        val endY = sceneRoot.height.toFloat()
        val startY = values.values?.get("android:fadeslide:translationY") as? Float ?: 0f
        val translateY = getSlideY(slideEdge, appear, endY)
        val animY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, translateY)

        val startAlpha = values.values?.get("android:fadeslide:transitionAlpha") as? Float ?: 0f
        val endAlpha = if (appear) 1f else 0f
        val animAlpha = ObjectAnimator.ofFloat(view, View.ALPHA, startAlpha, endAlpha)

        val transitionSet = AnimatorSet()
        // Example: with the default BOTTOM edge, a disappearing view at rest in a 1080x1920 scene
        // keeps X at 0, slides Y from 0 to 1920 and fades alpha from 1 to 0, all at once.
        transitionSet.play(animX).with(animY).with(animAlpha)
        return transitionSet
    }

    private fun getSlideX(slideEdge: Side, appear: Boolean, width: Float) = when {
        appear -> 0f
        slideEdge == Side.LEFT -> -width
        slideEdge == Side.RIGHT -> width
        else -> 0f
    }

    private fun getSlideY(slideEdge: Side, appear: Boolean, height: Float) = when {
        appear -> 0f
        slideEdge == Side.TOP -> -height
        slideEdge == Side.BOTTOM -> height
        else -> 0f
    }

    /**
     * The keys written here must match the ones createSlideAnimator reads.
     */
    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
        transitionValues.values["android:fadeslide:translationX"] = transitionValues.view.translationX
        transitionValues.values["android:fadeslide:translationY"] = transitionValues.view.translationY
        transitionValues.values["android:fadeslide:transitionAlpha"] = transitionValues.view.alpha
    }

}

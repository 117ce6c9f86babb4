/*
 * Provides small helpers that set or animate a view's alpha, scale and y, plus a listener that
 * returns a view to full scale and opacity when an AnimatorSet finishes. The animate helpers
 * return animators that are not started and have no duration set, so callers configure and start
 * them, as animateCardDown does with animateY.
 */
package com.galdazo.actions.ui.onboarding.transitions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View

internal fun AnimatorSet.addResetListener(view: View, onEnd: (() -> Unit)?) {
    addListener(object : AnimatorListenerAdapter() {
        // The view is reset on cancel too, so an interrupted set never leaves it part-scaled or
        // faded.
        override fun onAnimationCancel(animation: Animator) {
            super.onAnimationCancel(animation)
            view.resetView()
        }

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            view.resetView()
            onEnd?.invoke()
        }
    })
}

internal fun View.resetView() {
    setScaleAndAlpha(this, 1f)
}

/**
 * alpha defaults to scale, so setScaleAndAlpha(v, 0f) both shrinks and hides the view, and
 * resetView's 1f restores both.
 */
internal fun setScaleAndAlpha(view: View, scale: Float, alpha: Float = scale) {
    view.scaleX = scale
    view.scaleY = scale
    view.alpha = alpha
}

internal fun animateAlpha(view: View, start: Float, end: Float): ValueAnimator {
    return ValueAnimator.ofFloat(start, end).apply {
        addUpdateListener { animation -> view.alpha = animation.animatedValue as Float }
    }
}

internal fun animateScale(view: View, start: Float, end: Float): ValueAnimator {
    return ValueAnimator.ofFloat(start, end).apply {
        addUpdateListener { animation ->
            view.scaleX = animation.animatedValue as Float
            view.scaleY = animation.animatedValue as Float
        }
    }
}

internal fun animateY(view: View, start: Float, end: Float): ValueAnimator {
    return ValueAnimator.ofFloat(start, end).apply {
        addUpdateListener { animation ->
            view.y = animation.animatedValue as Float
        }
    }
}

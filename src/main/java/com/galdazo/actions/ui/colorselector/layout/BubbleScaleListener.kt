/*
 * Drives a CircleView's radiusScaleFactor from each float value of an animator, and does nothing
 * when the circle is null.
 */
package com.galdazo.actions.ui.colorselector.layout

import android.animation.ValueAnimator
import com.galdazo.actions.ui.colorselector.circle.CircleView

internal class BubbleScaleListener(
        private val circle: CircleView?
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        circle?.radiusScaleFactor = animation.animatedValue as Float
    }
}

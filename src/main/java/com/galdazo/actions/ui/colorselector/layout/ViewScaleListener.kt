/*
 * Sets a CircleView's radiusScaleFactor from each float value of an animator; a null view or any
 * other view type is ignored.
 */
package com.galdazo.actions.ui.colorselector.layout

import android.animation.ValueAnimator
import android.view.View
import com.galdazo.actions.ui.colorselector.circle.CircleView

internal class ViewScaleListener(
        private val view: View?
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        (view as? CircleView)?.radiusScaleFactor = animation.animatedValue as Float
    }
}

/*
 * Connects ViewDragHelper to the color bubbles. Capturing a CircleView shrinks it and stops its
 * body so the drag is not fought by the simulation. Release grows it back, clamps it into the
 * layout, and turns the fling speed into body velocity. If the gesture never moved past the tap
 * threshold, the tap reports the circle's theme and center and clears the layout.
 */
package com.galdazo.actions.ui.colorselector.layout

import android.animation.ValueAnimator
import android.view.View
import com.galdazo.actions.ui.colorselector.circle.CircleView
import androidx.customview.widget.ViewDragHelper
import com.galdazo.actions.ui.colorselector.physics.divide
import com.galdazo.actions.ui.colorselector.physics.negate
import org.jbox2d.common.Vec2

class DragCallback(
        private val layout: ColorSelectorLayout
) : ViewDragHelper.Callback() {

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        return child is CircleView
    }

    override fun onViewCaptured(child: View, pointerId: Int) {
        super.onViewCaptured(child, pointerId)
        layout.circleBeingDragged = (child as? CircleView)

        // Shrinks to 0.7 in 75 ms, the scale the release animation falls back to.
        val anim = ValueAnimator.ofFloat(1.0f, 0.7f)
        anim.duration = 75
        anim.addUpdateListener(ViewScaleListener(child))
        anim.start()

        val body = layout.circleBeingDragged?.body

        body?.angularVelocity = 0f
        body?.linearVelocity = Vec2(0f, 0f)
    }

    override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
        super.onViewReleased(releasedChild, xvel, yvel)

        val circleView = (releasedChild as? CircleView)
        val body = circleView?.body

        // Starts from the current scale, overshoots to 1.33 and settles at 1 in 250 ms.
        val anim = ValueAnimator.ofFloat(circleView?.radiusScaleFactor ?: 0.7f, 1.33f, 1f)
        anim.duration = 250
        anim.addUpdateListener(BubbleScaleListener(circleView))
        anim.start()

        layout.circleBeingDragged = null

        // Keep the released circle moving in the direction it was flung
        if (body != null && circleView != null) {
            layout.positionInBounds(body, circleView)
            // Fling speed in pixels per second is converted through divide with the view size and
            // halved; y is negated because body y runs opposite to screen y.
            body.linearVelocity = Vec2(xvel.divide(circleView.width.toFloat()) / 2, (yvel.divide(circleView.height.toFloat())).negate() / 2)
            body.isAwake = true
        }

        if (layout.tapPending && circleView != null) {
            val selectedThemeId = circleView.themeId
            if (selectedThemeId != null && body != null) {
                val location = IntArray(2)
                circleView.getLocationInWindow(location)
                layout.onColorSelected?.invoke(selectedThemeId, location[0].toFloat() + (circleView.width / 2), location[1].toFloat() + (circleView.height / 2))

                // Clearing all views ends the selector after a tap.
                layout.removeAllViews()
            }
        }

        layout.tapPending = false
    }

    /**
     * Returning the proposed position leaves the drag unconstrained; positionInBounds pulls the
     * circle back on release.
     */
    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        return left
    }

    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        return top
    }

}

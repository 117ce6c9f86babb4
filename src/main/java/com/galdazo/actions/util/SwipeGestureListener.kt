/*
 * Gesture listener that reports a horizontal fling starting near a screen edge by calling used and
 * returning true. Other flings return false so later consumers can handle them.
 */
package com.galdazo.actions.util

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import com.galdazo.actions.ui.main.MainActivity
import kotlin.math.abs

class SwipeGestureListener(
    context: Context,
    private val sideUnavailablePx: Int?,
    private val isSwipeInBoundsAtAnyX: Boolean,
    private val used : () -> Unit,
) : GestureDetector.SimpleOnGestureListener() {
    private val SWIPE_MIN_DISTANCE = 100f
    private val SWIPE_MAX_DISTANCE = 1000f
    private val displayMetrics = context.resources.displayMetrics
    /**
     * Scaled by display density, so 20 at density 2.75 gives a 55px strip.
     */
    private val sideUnavailableWidth: Float? = sideUnavailablePx?.let { (it * displayMetrics.density) }

    override fun onFling(event1: MotionEvent?, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        event1 ?: return false
        val x1 = event1.x
        val diffX = abs(x1 - event2.x)
        val screenWidth = MainActivity.screenSize.first

        // Without a side width, every start position counts as lying in an edge strip.
        val xOutOfBoundsRight = sideUnavailableWidth?.let { sideUsable ->
            x1 > (screenWidth - sideUsable)
        } ?: true

        val xOutOfBoundsLeft = sideUnavailableWidth?.let { sideUsable ->
            x1 < sideUsable
        } ?: true

        // The right strip counts only when isSwipeInBoundsAtAnyX is false. The horizontal distance
        // must lie within 100..1000 inclusive, and direction and velocity are ignored. Example: on
        // a 1080px screen with a 55px strip, a start at x 1040 passes the right test.
        return if ((xOutOfBoundsLeft || (!isSwipeInBoundsAtAnyX && xOutOfBoundsRight)) &&
            (diffX in SWIPE_MIN_DISTANCE..SWIPE_MAX_DISTANCE)
            ) {
            used()
            true
        } else {
            // For the other consumers
            false
        }
    }
}

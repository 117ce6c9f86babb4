/*
 * Classifies a horizontal drag offset as a left swipe, a right swipe or no swipe.
 */
package com.galdazo.actions.ui.list

/**
 * The direction of a swipe in progress; [SwipeAction] is what it does once released.
 */
sealed class SwipeDirection {

    object SwipeActionLeft : SwipeDirection()

    object SwipeActionRight : SwipeDirection()

    object SwipeActionNone : SwipeDirection()

    object SwipeActionResolver {
        /**
         * Below tapThreshold the swipe has no direction yet; reversed swaps the two sides.
         */
        @Suppress("UNUSED_PARAMETER")
        fun resolve(dX: Float, tapThreshold: Float, swipeThreshold: Float, reversed: Boolean): SwipeDirection = when {
            // Example: with tapThreshold 20, dX -30 gives Left, or Right when reversed, and dX 10
            // gives None. With tapThreshold 0, dX 0 falls through to Right.
            Math.abs(dX) < tapThreshold -> SwipeActionNone
            (dX < 0) != reversed -> SwipeActionLeft
            else -> SwipeActionRight
        }
    }
}

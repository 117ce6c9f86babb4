package com.galdazo.actions.util

import android.content.Context
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity

/**
 * Check to see if a certain action is allowable: true if action was performed outside of
 * the safe area for the primary screen.
 *
 * @param bottomMarginDelta The size of the bottom margin for the safe area in pixels.
 * @param pointerIndex The pointer index for this action.
 * @param x The x coordinate of the action.
 * @param y The y coordinate of the action.
 * @return True if the action occurred outside of the safe area.
 */
fun isTouchInSafeArea(context: Context, bottomMarginDelta: Int, pointerIndex: Int, x: Float, y: Float) : Boolean {
    // Only the first pointer counts. Example: width 1080 with a 48 px strip accepts x < 48 or x >
    // 1032, and only above the bottom margin.
    val safeAreaPixels = context.resources.getDimension(R.dimen.safe_area_padding)
    val (screenWidth, screenHeight) = MainActivity.screenSize

    return pointerIndex == 0 &&
            ((x < safeAreaPixels) || (x > screenWidth - safeAreaPixels)) &&
            y < screenHeight - bottomMarginDelta
}

package com.galdazo.actions.util

import android.app.Activity
import android.os.Build
import android.view.View

/**
 * Function to return the size of the status bar: can be using different
 * system calls depending on the OS version.
 */
fun getTopInset(view: View, activity: Activity): Float {
    val statusHeight = getStatusBarHeight(activity).toFloat()
    // rootWindowInsets exists only from API 23; older versions rely on the resource height alone.
    val modernTopInset = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.rootView.rootWindowInsets.systemWindowInsetTop.toFloat()
    } else {
            0.0F
    }
    // The larger of the resource height and the window inset wins.
    return listOf(statusHeight, modernTopInset).maxOrNull() ?: 0.0F
}

/**
 * Return the height of the status bar.
 */
private fun getStatusBarHeight(activity: Activity): Int {
    val resourceId = activity.resources
        .getIdentifier("status_bar_height", "dimen", "android")
    // Returns 0 when the platform has no status_bar_height dimension.
    return if (resourceId > 0) {
        activity.resources.getDimensionPixelSize(resourceId)
    } else 0
}

/*
 * Geometry helpers: reading a resource as a float, and finding which child of a container lies
 * under a touch.
 */
package com.galdazo.actions.util

import android.content.Context
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * For when you can't get pixel dimensions from [Resources.getDimension] because you need a float
 */
fun Context.readFloatResource(resId: Int): Float {
    val typedValue = TypedValue()
    resources.getValue(resId, typedValue, true)
    return typedValue.float
}

fun findTouchedChild(container: ViewGroup, event: MotionEvent): View? {
    val coords = IntArray(2)
    for (i in 0 until container.childCount) {
        container.getChildAt(i).apply {
            getLocationOnScreen(coords)
            // Raw coordinates are screen-based, matching getLocationOnScreen. All four edges are
            // exclusive, and the first child in index order that contains the point is returned.
            if (event.rawX > coords[0] && event.rawX < coords[0] + width && event.rawY > coords[1] && event.rawY < coords[1] + height) {
                return this
            }
        }
    }
    return null
}

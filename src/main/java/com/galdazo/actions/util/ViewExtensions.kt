/*
 * Adds small view helpers: a one-shot layout callback, a strike-through toggle for TextView, and a
 * NumberPicker text-color setter that reaches a private Paint by reflection.
 */
package com.galdazo.actions.util

import android.graphics.Paint
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

fun View.runOnGlobalLayout(action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(
        object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself first makes the action run once, on the next global layout, so a
                // layout the action triggers does not call it again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                action.invoke()
            }
        }
    )
}

internal fun TextView.setStrikeThrough(strike: Boolean) {
    paintFlags = if (strike) {
        paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        // Clearing with the inverted mask drops only the strike-through bit and leaves the other
        // paint flags as they were.
        paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}

internal fun NumberPicker.setPickerTextColor(color: Int): Boolean {
    // The first EditText child whose update succeeds returns true. A failed reflection is logged
    // and the next child is tried, and false means there was no EditText or every attempt failed.
    for (i in 0..childCount - 1){
        val child = getChildAt(i)
        if (child is EditText) {
            try {
                // The selector wheel is drawn with a private Paint, reached through reflection
                val selectorWheelPaintField = NumberPicker::class.java.getDeclaredField("mSelectorWheelPaint")
                selectorWheelPaintField.apply {
                    isAccessible = true
                    (get(this@setPickerTextColor) as Paint).color = color
                }

                (child).setTextColor(color)
                invalidate()
                return true
            } catch (e : NoSuchFieldException) {
                Log.w("NumberPickerTextColor", e)
            } catch (e : IllegalAccessException) {
                Log.w("NumberPickerTextColor", e)
            } catch (e : IllegalArgumentException) {
                Log.w("NumberPickerTextColor", e)
            }
        }
    }
    return false
}

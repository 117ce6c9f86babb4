package com.galdazo.actions.ui.main

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class HomeViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : ViewPager(context, attributeSet) {
    private val edgeWidth: Float
    private val displayMetrics: DisplayMetrics = context.getResources().getDisplayMetrics()
    private var edgeTouch = false

    init {
        // 32 dp in pixels, e.g. 88 px at density 2.75.
        edgeWidth = 32 * displayMetrics.density
        offscreenPageLimit = 2
    }

    private fun isEdgeDown(event: MotionEvent?): Boolean {
        return event?.action == MotionEvent.ACTION_DOWN && (event.x < edgeWidth || event.x > width - edgeWidth) == true
    }

    private fun isActionUp(event: MotionEvent?): Boolean {
        return event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL
    }

    // Only gestures that start near the left or right edge reach the pager
    private fun dispatchEdgeTouch(event: MotionEvent?, action: (MotionEvent?) -> Boolean): Boolean {
        if (isEdgeDown(event))
            edgeTouch = true

        // The flag is set on an edge DOWN and cleared only after the UP or CANCEL is dispatched,
        // so the whole gesture, its end included, reaches the pager. Other gestures are neither
        // intercepted nor consumed here.
        val result = if (edgeTouch) action(event) else false

        if (isActionUp(event))
            edgeTouch = false

        return result
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return dispatchEdgeTouch(ev) { super.onInterceptTouchEvent(it) }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return dispatchEdgeTouch(ev) { super.onTouchEvent(it) }
    }
}

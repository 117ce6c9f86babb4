/*
 * Extends LinearLayoutManager so that list rows tip backwards and fade as they cross the bottom
 * edge of the view. After every layout pass and every vertical scroll, updateItemTransforms walks
 * the visible adapter positions and works out how far each child overhangs the bottom. It then
 * rotates and fades each child according to its view ID, and hides its icons while it is tilted.
 */
package com.galdazo.actions.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R
import kotlin.math.abs

open class RollingLayoutManager : LinearLayoutManager {
    /**
     * Shared with CustomRollingLayoutManager, which reads item heights from it.
     */
    protected val verticalHelper = OrientationHelper.createVerticalHelper(this)
    private val density: Float

    constructor(context: Context) : super(context) {
        density = context.resources.displayMetrics.density
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        density = context.resources.displayMetrics.density
    }

    /**
     * Transforms run after the base layout so they use the final child positions.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        updateItemTransforms()
    }

    override fun isLayoutRTL(): Boolean = false

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        updateItemTransforms()
        return scrolled
    }

    private fun updateItemTransforms() {
        val firstVisiblePosition = findFirstVisibleItemPosition()
        // Scans attached children from the last index downwards and returns the adapter position
        // of the lowest one that is at least partly on screen.
        val lastVisiblePosition = findVisiblePosition(childCount - 1, -1, false)
        if (firstVisiblePosition < 0 || lastVisiblePosition < 0 || firstVisiblePosition > lastVisiblePosition) return

        for (i in firstVisiblePosition..lastVisiblePosition) {
            val child = findViewByPosition(i)
            if (child != null) {
                val translationDampening = 0.5f
                // Gives the overhang past the bottom as a fraction of the child's height. With
                // height 1000, density 2 and a 100px child whose bottom is 1050, (1050 + 1 - 1000)
                // / 100 gives 0.51. A child ending above the edge gives a negative value.
                val center = (child.bottom + density * translationDampening - height) / child.height
                val transformationPercent = clampFloat(center, 0f, 1f)
                // Views with any other ID are left untouched.
                when (child.id) {
                    R.id.listItemEvent -> applyRotationFade(child, transformationPercent)
                    R.id.list_item -> applyCardViewFade(child, transformationPercent)
                    R.id.section_header -> applyCardRotation(child, transformationPercent)
                }
            }
        }
    }

    private fun findVisiblePosition(fromIndex: Int, toIndex: Int, completelyVisible: Boolean): Int {
        val start = verticalHelper.startAfterPadding
        val end = height
        val next = if (toIndex > fromIndex) 1 else -1
        var i = fromIndex
        while (i != toIndex) {
            val child = getChildAt(i)
            if (child != null) {
                val childStart = verticalHelper.getDecoratedStart(child)
                val childEnd = verticalHelper.getDecoratedEnd(child)
                // Visible means overlapping the range from the padded start to the full height, so
                // a child inside the bottom padding still counts.
                if (childStart < end && childEnd > start) {
                    if (completelyVisible) {
                        if (childStart >= start && childEnd <= end) {
                            return getPosition(child)
                        }
                    } else {
                        return getPosition(child)
                    }
                }
                i += next
            }
        }
        return -1
    }

    /**
     * Changes nothing unless both icons are found.
     */
    private fun setIconAlpha(view: View, alpha: Float) {
        view.findViewById<ImageView>(R.id.rightIcon)?.let { rightIcon ->
            view.findViewById<ImageView>(R.id.leftIcon)?.let { leftIcon ->
                listOf(leftIcon, rightIcon).forEach { it.alpha = alpha }
            }
        }
    }

    /**
     * Icons are hidden as soon as any rotation applies and shown only at zero.
     */
    private fun applyRotationFade(child: View, percent: Float) = if (abs(applyRotation(child, percent)) > 0) {
        setIconAlpha(child, 0f)
    } else {
        setIconAlpha(child, 1f)
    }

    private fun applyCardViewFade(child: View, percent: Float) = child.findViewById<CardView>(R.id.cardView)?.let {
        if (abs(applyRotation(it, percent)) > 0) {
            setIconAlpha(child, 0f)
        } else {
            setIconAlpha(child, 1f)
        }
    }

    private fun applyCardRotation(child: View, percent: Float) = child.findViewById<CardView>(R.id.cardView)?.let { applyRotation(it, percent) }

    /**
     * Pivots on the top centre so the view folds back around its top edge. Percent 0.51 gives
     * rotationX -45.9 and alpha 0.541, and percent 0 gives rotation 0 and alpha 1.
     */
    private fun applyRotation(view: View, percent: Float): Float {
        view.pivotX = view.width / 2f
        view.pivotY = 0f
        val maxAngle = -90f
        val rotation = maxAngle * percent
        view.rotationX = rotation
        view.alpha = 0.1f + (1 - percent) * 0.9f
        return abs(rotation)
    }

    fun reset(recyclerView: RecyclerView?) {}
}

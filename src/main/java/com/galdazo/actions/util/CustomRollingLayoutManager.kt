/*
 * Adds a top-padding step to RollingLayoutManager. Whenever items are added or removed, it sets
 * the RecyclerView's top padding from one item's height times an item count, so a short list sits
 * lower in the view. Both item callbacks go through applyPaddingWhenLaidOut. That method runs
 * applyRollingPadding at once if children are attached, or waits for the next global layout when
 * none are.
 */
package com.galdazo.actions.util

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView

open class CustomRollingLayoutManager : RollingLayoutManager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * With no attached children there is nothing to measure yet, so the listener waits one layout
     * pass and unregisters itself after its first call.
     */
    private fun RecyclerView.applyPaddingWhenLaidOut(bottomMarginFactor: Int) {
        if (this@CustomRollingLayoutManager.childCount == 0) {
            viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    applyRollingPadding(this@applyPaddingWhenLaidOut, bottomMarginFactor)
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

        } else {
            applyRollingPadding(this, bottomMarginFactor)
        }
    }

    /**
     * Example: a 100px item, factor 3 and a 1000px height leave 700px, which goes through halve()
     * to become the new top padding. Once the block reaches the height, the current top padding
     * stays. Left, right and bottom padding are kept.
     */
    fun applyRollingPadding(recyclerView: RecyclerView?, bottomMarginFactor: Int) {
        val firstViewChild = recyclerView?.let { findViewByPosition(findFirstVisibleItemPosition()) }
                ?: recyclerView?.let { findViewByPosition(findLastVisibleItemPosition()) }
        firstViewChild?.let {
            var padding = verticalHelper.getDecoratedMeasurement(it)
            padding *= bottomMarginFactor
            if (padding < height) {
                padding = (height - padding).halve()
            } else {
                padding = paddingTop
            }

            recyclerView?.setPadding(paddingLeft, padding, paddingRight, paddingBottom)
            recyclerView?.invalidate()
        }
    }

    override fun onItemsAdded(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        super.onItemsAdded(recyclerView, positionStart, itemCount)
        recyclerView.applyPaddingWhenLaidOut(childCount + itemCount)
    }

    override fun onItemsRemoved(recyclerView: RecyclerView, positionStart: Int, itemCount: Int) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount)

        if (childCount - itemCount > 0) {
            recyclerView.applyPaddingWhenLaidOut(childCount - itemCount)
        } else {
            recyclerView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
    }
}

/*
 * Sets the top gap of each list row by its view holder kind, turning dp amounts into pixels with
 * the density given at construction. Item rows get the largest gap, except adapter position 1,
 * which gets a smaller one, and position 0, which keeps the zero offset the base class sets.
 */
package com.galdazo.actions.ui.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ui.list.ActionListAdapter.CardHolder
import com.galdazo.actions.ui.list.ActionListAdapter.HeaderViewHolder
import com.galdazo.actions.ui.list.ActionListAdapter.ItemViewHolder
import com.galdazo.actions.ui.list.ActionListAdapter.SwipeViewHolder

internal class SectionSpacingDecoration(density: Float) : RecyclerView.ItemDecoration() {

    /**
     * With density 2.0, 60 dp becomes 120 px; toInt drops any fraction.
     */
    private val itemTopSpacing =
            (60f * density).toInt()
    private val firstItemTopSpacing =
            (45f * density).toInt()
    private val headerTopSpacing =
            (20f * density).toInt()
    private val cardTopSpacing =
            (density * 3f).toInt()

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        val viewHolder = parent.getChildViewHolder(view)
        // This can be NO_POSITION (-1) while the adapter is changing, and an item row then gets
        // itemTopSpacing.
        val position = viewHolder.adapterPosition

        if (viewHolder is ItemViewHolder) {
            if (position == 1) {
                outRect.top = firstItemTopSpacing
            } else if (position != 0)
                outRect.top = itemTopSpacing
        } else if (viewHolder is HeaderViewHolder) {
            outRect.top = headerTopSpacing
        } else if (viewHolder is SwipeViewHolder) {
            outRect.top = cardTopSpacing
        } else if (viewHolder is CardHolder) {
            outRect.top = cardTopSpacing
        }

    }

}

package com.galdazo.actions.ui.lists

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(density: Float) : RecyclerView.ItemDecoration() {

    /**
     * Truncates toward zero, e.g. density 2.75 gives 8.25, so 8 px.
     */
    private val spacing: Int = (density * 3).toInt()

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val adapterPosition = parent.getChildViewHolder(view).adapterPosition
        // The right gap is added to every item except the one at position state.itemCount - 1.
        if (adapterPosition != state.itemCount - 1) {
            outRect.right = spacing
        }
    }
}

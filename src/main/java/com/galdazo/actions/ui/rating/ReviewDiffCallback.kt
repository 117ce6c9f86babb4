/*
 * Lets DiffUtil compare two review lists. An item keeps its identity through its author and counts
 * as unchanged only when its text matches too.
 */
package com.galdazo.actions.ui.rating

import androidx.recyclerview.widget.DiffUtil

class ReviewDiffCallback(private val oldItems: List<ReviewItem>, private val newItems: List<ReviewItem>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Example: the same author with edited text is the same item, so DiffUtil reports a change
        // rather than a removal plus an insertion.
        return oldItems[oldItemPosition].hasSameAuthor(newItems[newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].hasSameContent(newItems[newItemPosition])
    }
}

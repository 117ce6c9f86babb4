package com.galdazo.actions.ui.lists

import androidx.recyclerview.widget.DiffUtil

/**
 * Adapts the two ListsItem lists for DiffUtil: items match by id, and matched items are unchanged
 * only if title, color, defaultTheme and newListTemplate are equal.
 */
class ListsDiffCallback(
    private val oldList: List<ListsItem>,
    private val newList: List<ListsItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size
    override fun getNewListSize(): Int = newList.size
    /**
     * Compares content (title, color, defaultTheme, newListTemplate), not identity.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].hasSameContent(newList[newItemPosition])
    }

    /**
     * Identity check; two items with null ids count as the same.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].hasSameId(newList[newItemPosition])
    }
}

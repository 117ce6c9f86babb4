package com.galdazo.actions.ui.list

import androidx.recyclerview.widget.DiffUtil

class ListDiffCallback(private val oldList: List<ListItem>,
                       private val newList: List<ListItem>) : DiffUtil.Callback() {

    /**
     * The sizes come from newList and oldList. The methods below take the old
     * position first.
     */
    override fun getNewListSize() = newList.size
    override fun getOldListSize() = oldList.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList.get(oldItemPosition).hasSameContent(newList.get(newItemPosition))
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList.get(oldItemPosition).hasSameId(newList.get(newItemPosition))
    }
}

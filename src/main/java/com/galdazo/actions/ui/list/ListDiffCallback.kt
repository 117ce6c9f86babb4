package com.galdazo.actions.ui.list

import androidx.recyclerview.widget.DiffUtil as f_2

class ListDiffCallback(private val oldList: List<ListItem>,
                       private val newList: List<ListItem>) : f_2.Callback() {

    /**
     * a() gives the size of newList and b() the size of oldList. The methods below take the old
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

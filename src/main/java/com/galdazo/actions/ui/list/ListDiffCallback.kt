package com.galdazo.actions.ui.list

import androidx.recyclerview.widget.f_2

class ListDiffCallback(private val oldList: List<ListItem>,
                       private val newList: List<ListItem>) : f_2.b_2() {

    /**
     * a() gives the size of newList and b() the size of oldList. The methods below take the old
     * position first.
     */
    override fun a() = newList.size
    override fun b() = oldList.size

    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList.get(oldItemPosition).hasSameContent(newList.get(newItemPosition))
    }

    override fun b(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList.get(oldItemPosition).hasSameId(newList.get(newItemPosition))
    }
}

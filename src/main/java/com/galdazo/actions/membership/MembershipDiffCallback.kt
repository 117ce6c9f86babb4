package com.galdazo.actions.membership

import androidx.recyclerview.widget.DiffUtil

/**
 * Tells DiffUtil how two snapshots of the settings menu differ. Identity comes from hasSameId, and
 * DiffUtil asks for content equality (isEqualTo) only for pairs that share an id.
 */
class MembershipDiffCallback(
        private val oldItems: List<MenuItem>,
        private val newItems: List<MenuItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].hasSameId(newItems[newItemPosition])
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldItems[oldItemPosition].isEqualTo(newItems[newItemPosition])
    }

}

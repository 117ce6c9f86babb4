package com.galdazo.actions.actiondetails

import androidx.recyclerview.widget.DiffUtil

/**
 * Identity is by id and content by full equality, so an item keeping its id but changing any field
 * counts as changed.
 */
class DetailListDiffCallback(
  private val oldItems: List<DetailListItem>,
  private val newItems: List<DetailListItem>
) : DiffUtil.Callback() {

  // Size of the new list.
  override fun getNewListSize(): Int = newItems.size

  // Whether both items hold the same data.
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
    oldItems[oldItemPosition].isSameAs(newItems[newItemPosition])

  // Size of the old list.
  override fun getOldListSize(): Int = oldItems.size

  // Whether both items have the same id.
  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
    oldItems[oldItemPosition].hasSameId(newItems[newItemPosition])
}

/*
 * Pairs an item type with section and item indices, both defaulting to zero.
 */
package com.galdazo.actions.ui.list

data class ListItemIndex(
    val sectionIndex: Long = 0,
    val type: ListItemType,
    val itemIndex: Long = 0
)

/*
 * Pairs the lists items with the DiffUtil result computed for them.
 */
package com.galdazo.actions.ui.lists

import androidx.recyclerview.widget.DiffUtil

data class ListsItemsDiff(
    val listsItems: List<ListsItem>?,
    val diff: DiffUtil.DiffResult?
)

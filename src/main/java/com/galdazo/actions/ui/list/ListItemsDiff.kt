/*
 * Carries a list of items together with a DiffUtil result.
 */
package com.galdazo.actions.ui.list

import androidx.recyclerview.widget.DiffUtil

data class ListItemsDiff(
    val listItems: List<ListItem>,
    val diff: DiffUtil.DiffResult
)

/*
 * Pairs a list of detail items with a DiffUtil result; either may be null.
 */
package com.galdazo.actions.actiondetails

import androidx.recyclerview.widget.DiffUtil

data class DetailListItemsDiff(
  val listItems: List<DetailListItem>?,
  val diff: DiffUtil.DiffResult?
)

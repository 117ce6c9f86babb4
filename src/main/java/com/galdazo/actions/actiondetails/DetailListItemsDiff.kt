package com.galdazo.actions.actiondetails

import androidx.recyclerview.widget.DiffUtil as f_2

/**
 * Either part may be null, so check both before use.
 */
data class DetailListItemsDiff(
  val listItems: List<DetailListItem>?,
  val diff: f_2.DiffResult?
)

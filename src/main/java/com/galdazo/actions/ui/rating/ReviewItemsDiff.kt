/*
 * Pairs a new review list with the DiffUtil result that leads to it.
 */
package com.galdazo.actions.ui.rating

import androidx.recyclerview.widget.DiffUtil

data class ReviewItemsDiff(val listItems: List<ReviewItem>, val diff: DiffUtil.DiffResult)

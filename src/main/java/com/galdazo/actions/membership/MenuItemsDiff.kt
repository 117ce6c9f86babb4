/*
 * Pairs a menu item list with a DiffUtil result; either may be null.
 */
package com.galdazo.actions.membership

import androidx.recyclerview.widget.DiffUtil

data class MenuItemsDiff(
    val menuItems: List<MenuItem>?,
    val diff: DiffUtil.DiffResult?
)

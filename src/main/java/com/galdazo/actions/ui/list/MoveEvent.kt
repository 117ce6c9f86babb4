/*
 * Serializable record of from and to positions plus a list of items.
 */
package com.galdazo.actions.ui.list

import java.io.Serializable

data class MoveEvent(
    val from: Int,
    val to: Int,
    val listItems: List<ListItem>
) : Serializable

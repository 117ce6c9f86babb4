/*
 * Records a move from one position to another, with serializable items.
 */
package com.galdazo.actions.ui.lists

import java.io.Serializable

data class MoveEvent(
    val from: Int,
    val to: Int,
    val listsItems: List<ListsItem>?
) : Serializable

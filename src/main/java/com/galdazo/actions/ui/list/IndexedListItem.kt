/*
 * Pairs a row's sort index with its displayable item; both are serializable.
 */
package com.galdazo.actions.ui.list

import java.io.Serializable

data class IndexedListItem(
        val index: ListItemIndex,
        val item: ListItem) : Serializable

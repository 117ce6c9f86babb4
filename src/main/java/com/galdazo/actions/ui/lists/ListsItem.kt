package com.galdazo.actions.ui.lists

import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.color
import java.io.Serializable

/**
 * An item with no list stands for the entry that creates a new list.
 */
data class ListsItem(
    val id: String?,
    val list: ActionsList?,
    val showPlaceholder: Boolean = true,
    val newListTemplate: ActionsList? = null,
    val defaultTheme: String? = null
) : Serializable {
    val isNewList: Boolean get() = list == null
    /**
     * showPlaceholder is ignored; a new newListTemplate rebinds the add item, so it creates the next list.
     */
    fun hasSameContent(o: ListsItem): Boolean = list?.title == o.list?.title &&
        list?.color == o.list?.color && defaultTheme == o.defaultTheme && newListTemplate == o.newListTemplate

    fun hasSameId(o: ListsItem): Boolean = id == o.id
}

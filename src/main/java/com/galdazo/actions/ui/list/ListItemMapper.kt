/*
 * Converts an Actions snapshot into indexed rows. The caller picks the section and display
 * indexers. Each action becomes a ListItemIndex, from those indexers, plus a ListItem.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.ui.list.ListItemType.ACTION_COMPLETED
import com.galdazo.actions.ui.list.ListItemType.ACTION_UNCOMPLETED

fun toIndexedItems(
        actions: Actions,
        sectionIndexer: Function1<Action, Long>,
        displayIndexer: Function1<Action, Long>)
        : List<IndexedListItem> {
    // Preserves the order of actions.actions, one row per action, and every row uses the
    // snapshot's default theme.
    return actions.actions.map {
        IndexedListItem(toIndexedItem(it, sectionIndexer, displayIndexer), toListItem(it, actions.defaultTheme))
    }
}

/**
 * The row type follows completion state, and the indexers give the section and position within
 * that section.
 */
private fun toIndexedItem(
        action: Action,
        sectionIndexer: Function1<Action, Long>,
        displayIndexer: Function1<Action, Long>): ListItemIndex
        = ListItemIndex(
        sectionIndex = sectionIndexer(action),
        type = if (action.completed) ACTION_COMPLETED else ACTION_UNCOMPLETED,
        itemIndex = displayIndexer(action))

/**
 * Maps some commonly used [Action] fields to a list item instance
 */
fun toListItem(action: Action, themeId: String) : ListItem {
    // Completion state decides the row type, and the full action is kept on the item for later
    // use.
    return ListItem(
            id = action.identifier,
            type = if (action.completed) ACTION_COMPLETED else ACTION_UNCOMPLETED,
            title = action.title,
            action = action,
            defaultTheme = themeId)
}

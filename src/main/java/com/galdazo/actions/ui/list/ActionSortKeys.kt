/*
 * Builds the sort keys and extra rows for a custom list. toListItems passes both indexers to
 * toIndexedItems. Every action shares section 0, and the add-action row sits in section 1.
 * Uncompleted actions sort by display index; completed ones sort by negated completion time.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.ui.list.ListItemType.ADD_ACTION

// Mappers from [Actions] models to indexed [ListItem] instances

fun toListItems(actions: Actions) : List<IndexedListItem> =
        toIndexedItems(actions = actions,
                sectionIndexer = ::customSectionIndex,
                displayIndexer = ::customDisplayIndex)

/**
 * Ignores the action, so every action lands in section 0.
 */
private fun defaultSectionIndex(action: Action) = 0L
fun customSectionIndex(action: Action) = defaultSectionIndex(action)

/**
 * The add-action row is placed in section 1, apart from the actions in section 0.
 */
fun addActionItem(themeId: String)
        = IndexedListItem(
        index = ListItemIndex(
                sectionIndex = 1L,
                type = ADD_ACTION),
        item = ListItem(
                id = "add_action",
                type = ADD_ACTION,
                title = "",
                defaultTheme = themeId))

private fun displayKey(action: Action): Long
{
    return when (action.completed)
    {
        true -> {
            // Without a completion date, the negated display index is used, so the negation below
            // restores the plain display index.
            val completionDate =
                    action.completionDate?.time
                    ?: -action.displayIndex

            - completionDate
        }
        else -> action.displayIndex
    }
}

fun customDisplayIndex(action: Action) = displayKey(action)

package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions

/**
 * Display index for schedule items.
 * Uses the action's scheduleDisplayIndex as the ordering key.
 */
private fun scheduleDisplayIndex(action: Action): Long = action.scheduleDisplayIndex

/**
 * Maps actions to indexed list items for the schedule.
 */
fun scheduleItems(actions: Actions): List<IndexedListItem> = toIndexedItems(
    actions = actions,
    sectionIndexer = sectionIndexFunction(actions),
    displayIndexer = ::scheduleDisplayIndex
)

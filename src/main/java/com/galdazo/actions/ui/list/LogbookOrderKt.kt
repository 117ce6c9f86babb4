package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions

/**
 * Display index for logbook items.
 * Uses the negated completion time, so the most recent completions sort first and an action
 * without a completion date sorts last.
 */
private fun logbookDisplayIndex(action: Action): Long = -(action.completionDate?.time ?: -Long.MAX_VALUE)

/**
 * Maps actions to indexed list items for the logbook.
 */
fun logbookItems(actions: Actions): List<IndexedListItem> = toIndexedItems(
    actions = actions,
    sectionIndexer = completionWeekMapper(actions),
    displayIndexer = ::logbookDisplayIndex
)

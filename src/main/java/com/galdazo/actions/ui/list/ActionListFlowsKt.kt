/*
 * Builds the reactive feed for action lists. Due actions come from the shared actions stream, with
 * completed, deletion-marked and undated entries dropped by ActiveDueFilter. actionsFlow passes
 * these to actionsStream together with the date, title and row streams, plus a mapper that turns
 * actions into indexed items followed by any calendar event items.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.calendar.ActionRowItem
import com.galdazo.actions.calendar.toEventItems
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.util.ZoneLocalDate
import com.galdazo.actions.util.observeDateChanges
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

fun dueActions(): Flowable<List<Action>> =
        actionsConnectableFlowable.map(ActiveDueFilter)


fun actionsFlow(
        list: List<ListItem> = emptyList(),
        actions: Flowable<List<Action>> = dueActions(),
        zone: Flowable<ZoneLocalDate> = observeDateChanges(),
        title: Flowable<String>,
        actionsToItems: (Actions) -> List<IndexedListItem>,
        rows: Flowable<List<ActionRowItem>>,
        scheduler: Scheduler = AndroidSchedulers.mainThread()
): Flowable<ListItemsDiff> =
        actionsStream(actions,
                {
                    // The pair holds the actions and their events. Event items always follow the
                    // action items, and an empty events list adds nothing.
                    val (actionsList, events) = it
                    actionsToItems(actionsList) + // Actions List
                            if (events.isNotEmpty()) toEventItems(events) else emptyList() // If there are events add them
                },
                list, zone, title, rows, scheduler)

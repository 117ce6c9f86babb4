/*
 * Supplies completed actions as list rows. completedActions filters the shared actions stream.
 * listFlow forwards its arguments to actionsStreamFromList with defaults for the extractor, date
 * source and scheduler, so a caller must give only the state stream and a row mapper.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.util.ZoneLocalDate
import com.galdazo.actions.util.observeDateChanges
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Keeps completed actions and drops those marked for deletion; hidden actions are not filtered out
 * here.
 */
fun completedActions(): Flowable<List<Action>>
        = actionsConnectableFlowable
        .map { actions ->
                actions.filter { !it.markedForDeletion && it.completed } }

fun listFlow(
        moveList: List<ListItem> = emptyList(),
        actionsExtractor: Flowable<List<Action>> = completedActions(),
        dateSource: Flowable<ZoneLocalDate> = observeDateChanges(),
        stateFlow: Flowable<String>,
        scheduler: Scheduler = AndroidSchedulers.mainThread(),
        mapper: Function1<Actions, List<IndexedListItem>>)
        : Flowable<ListItemsDiff>
{
    // A plain pass-through: the empty default move list and main-thread scheduler apply unless the
    // caller overrides them.
    return actionsStreamFromList(
            moveList = moveList,
            actionsExtractor = actionsExtractor,
            mapper = mapper,
            dateSource = dateSource,
            stateFlow = stateFlow,
            scheduler = scheduler)
}

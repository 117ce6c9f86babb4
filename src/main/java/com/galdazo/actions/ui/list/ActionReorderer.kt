/*
 * Turns drag-and-drop moves and the reactive action streams into list rows for one actions list.
 * reorderAction reads the moved row's neighbours from the event's item list, derives a new display
 * index between them, stamps the update time and hands both old and new action to an updater.
 * customOnceAndStream narrows the shared actions stream to the visible actions of the latest list
 * id. listToFlowMapper wires that stream into actionsStreamFromList, appending an add-action row
 * themed from the list whenever it holds actions.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Actions
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.model.calcDisplayIndex
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.sync.listOnceAndStream
import com.galdazo.actions.util.ZoneLocalDate
import com.galdazo.actions.util.observeDateChanges
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.threeten.bp.Clock

/**
 * Persists through databasePersistUpdate; tests or callers needing another sink use the
 * two-argument overload.
 */
fun reorderAction(moveEvent: MoveEvent): Action? =
        reorderAction(
            moveEvent = moveEvent,
            updateAction = ::databasePersistUpdate)

/**
 * Returns null, without calling updateAction, when the row at moveEvent.from carries no action.
 * Otherwise the row directly above and the row directly below supply the bounds for
 * calcDisplayIndex; a missing bound is passed as null.
 */
fun reorderAction(moveEvent: MoveEvent, updateAction: (Action, Action) -> Unit): Action? {
    val position = moveEvent.from
    val action = moveEvent.listItems[position].action ?: return null
    val indexAbove = displayIndexAt(position - 1, moveEvent.listItems)
    val indexBelow = displayIndexAt(position + 1, moveEvent.listItems)
    val newIndex = calcDisplayIndex(indexAbove, indexBelow)
    // Only the display index and last-updated time change; the timestamp is UTC epoch milliseconds
    // at the moment of the move.
    val actionSaved = action.copy(
            displayIndexUntyped = newIndex,
            lastUpdatedAtUntyped = Clock.systemUTC().instant().toEpochMilli())
    // Receives the unchanged action first and the re-indexed copy second.
    updateAction(action, actionSaved)
    return actionSaved
}

/**
 * combineLatest re-emits whenever either the list id or the action set changes, always filtering
 * against the most recent id; nothing is emitted until both sources have produced a value.
 */
fun customOnceAndStream(actionsListFlow: Flowable<String>): Flowable<List<Action>>
        = Flowable.combineLatest(actionsListFlow, actionsConnectableFlowable,
                BiFunction { listId: String, actions: List<Action> ->
                    actions.filter { action ->
                        !action.markedForDeletion &&
                                !action.hidden &&
                                action.list == listId } })!!


fun actionsListStream(listId: String) : Flowable<ActionsList> {
    return listOnceAndStream(listId)
}

fun listToFlowMapper(
        fromFlow: Flowable<String>,
        processor: Function1<Flowable<String>, Flowable<List<Action>>> = ::customOnceAndStream,
        dateSource: Flowable<ZoneLocalDate> = observeDateChanges(),
        stateFlow: Flowable<String>,
        scheduler: Scheduler = AndroidSchedulers.mainThread()
): (List<ListItem>) -> Flowable<ListItemsDiff>
        = {
    actionsStreamFromList(
            actionsExtractor = processor(fromFlow),
            mapper = { actions: Actions ->
                if (actions.actions.isNullOrEmpty()) {
                    // With no actions, the add-action row is left out.
                    toListItems(actions)
                } else {
                    /** get theme ID **/
                    val nonEmptyList = actions.actions
                    // The first action's list supplies the theme; if it has no list or theme, the
                    // default theme is used.
                    val themeId: String = nonEmptyList[nonEmptyList.indices.first]
                            .actionsList?.themeId ?: actions.defaultTheme
                    // A theme id absent from THEME_COLOR_MAP falls back to the default theme, so
                    // the add-action row always gets a mapped or default theme.
                    toListItems(actions) +
                    addActionItem(if (!THEME_COLOR_MAP.containsKey(themeId)) actions.defaultTheme else themeId)
                }
            },
            moveList = it,
            dateSource = dateSource,
            stateFlow = stateFlow,
            scheduler = scheduler) }



@Suppress("ReplaceSingleLineLet")
private fun displayIndexAt(position: Int, items: List<ListItem>): Long? =
        items.let {
            // Out-of-range positions, such as -1 above the first row or size below the last, give
            // null rather than throwing.
            when (position) {
                !in (items.indices) -> null
                else -> {
                    items[position]
                } } }
        ?.let {
            // Only uncompleted action rows yield their display index; completed actions and
            // non-action rows give null.
            when (it.type
                    .isAction() &&
                    it.action?.completed != true) {
                true -> it.action?.displayIndex
                else -> null } }

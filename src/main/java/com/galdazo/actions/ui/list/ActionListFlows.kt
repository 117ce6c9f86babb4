/*
 * Turns streams of actions, the current date, a title and optionally calendar rows into sorted
 * list rows, each emitted with a DiffUtil result against the previous rows. It also handles row
 * gestures and writes changes to Firebase. A swipe either toggles completion or hands the action
 * to a subject for deletion. A drag recomputes the moved action's display index and due date, then
 * saves it through databasePersistUpdate. That function finds the changed properties by reflection
 * and sends them in one updateChildren call.
 */
package com.galdazo.actions.ui.list

import android.util.Log
import androidx.recyclerview.widget.DiffUtil
import com.google.firebase.database.Exclude
import com.google.firebase.database.FirebaseDatabase
import com.galdazo.actions.sync.completeAction
import com.galdazo.actions.sync.database
import com.galdazo.actions.sync.patchCollection
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.calcDisplayIndex
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.calendar.ActionRowItem
import com.galdazo.actions.browser.markActionDeleted
import com.galdazo.actions.browser.deleteMarkedActions
import com.galdazo.actions.browser.undoDeletedActions
import com.galdazo.actions.ui.views.ActionType
import com.galdazo.actions.util.ZoneLocalDate
import com.galdazo.actions.util.scanPairs
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.Subject
import org.threeten.bp.Clock
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

/**
 * File-level holder for the completion subscriptions started by swipeHandler; nothing in this file
 * disposes or clears it.
 */
private val disposables = CompositeDisposable()

/**
 * Returns a closure for the list to call on each swipe. COMPLETE writes the negation of the
 * current completed flag, so swiping a completed action marks it not completed. DELETE only pushes
 * a (DELETION, action) pair to the subject for its subscriber to act on. Any other swipe value is
 * ignored.
 */
fun swipeHandler(subject: Subject<Pair<ActionType, Maybe<Action>>>): (SwipeEvent) -> Unit {
    return { swipe ->
        if (swipe.swipedAction == SwipeAction.COMPLETE) {
            val stream = completeAction(swipe.action.identifier, !swipe.action.completed).subscribe(
                    { Log.v("SWIPE", "Completed an action") },
                    { error -> Log.e("SWIPE", "Error completing an action $error") })
            stream.addTo(disposables)
        } else if (swipe.swipedAction == SwipeAction.DELETE) {
            subject.onNext(ActionType.DELETION to Maybe.just(swipe.action))
        }
    }

}

/**
 * The observable is cold, so markActionDeleted runs once for every subscription and never at
 * creation; the emitted string is only a label. The two functions below follow the same pattern.
 */
fun deleteObservable(action: Action): Observable<String> = Observable.just("DELETE OBSERVABLE")
        .doOnNext {
            markActionDeleted(action.identifier)
        }

fun finaliseDeleteObservable(): Observable<String> {
    return Observable.just("FINALISE_DELETE OBSERVABLE")
            .doOnNext {
                deleteMarkedActions()
            }
}

fun undoObservable(): Observable<String> {
    return Observable.just("UNDO OBSERVABLE")
            .doOnNext {
                undoDeletedActions()
            }
}

/**
 * Production entry point; rescheduleWith takes the writer as a parameter so another function can
 * replace the database write.
 */
fun reschedule(v: MoveEvent): Action? = rescheduleWith(v, ::databasePersistUpdate)

fun rescheduleWith(v: MoveEvent, databaseUpdate: (Action, Action) -> Unit): Action? {
    // The first component of the MoveEvent is ignored here. The list is read after the move has
    // been applied, so items[to] is the row that was dragged.
    var (_, to, items) = v
    val itemMoved = items[to].action
    // Rows without an action produce no write and return null.
    if (itemMoved != null) {
        val indexBefore = to-1

        // Each neighbour gives its scheduleDisplayIndex only if it is in range and is an action
        // row; otherwise null is passed to calcDisplayIndex.
        val previousIndex = scheduleIndexAt(indexBefore, items)

        val indexAfter = to+1

        val nextIndex = scheduleIndexAt(indexAfter, items)

        val scheduleDisplayIndex = calcDisplayIndex(previousIndex, nextIndex)

        val current = itemMoved.due
        // Shifts the due date by the day gap to the section the row landed in; an action with no
        // due date stays undated.
        val dueRemap = if (current != null) {
            current.plusDays(sectionDaysBetween(current.date, v))
        } else
            null

        // lastUpdatedAt is set to the current UTC time in epoch milliseconds.
        val action = itemMoved.copy(
                dueUntyped = dueRemap,
                lastUpdatedAtUntyped = Clock.systemUTC().instant().toEpochMilli(),
                scheduleDisplayIndexUntyped = scheduleDisplayIndex)

        // The write happens before the return, so the returned copy is exactly what was persisted.
        databaseUpdate(itemMoved, action)

        return action
    } else {
        return null
    }
}

private fun sectionDaysBetween(start: LocalDate, v: MoveEvent): Long {
    var (old, new, items) = v

    // Picks the index of the row that sat just above the moved row's old position, in the list
    // after the move. When moving down, for example old=3 and new=6, rows 4..6 shift up to 3..5,
    // so index 2 is still that row. When moving up, for example old=6 and new=2, rows 2..5 shift
    // down to 3..6, so index 6 now holds the old row 5.
    val movedFrom = if (new > old) {
        old-1
    } else {
        old
    }

    val previousDate = sectionDateAt(movedFrom, items)

    val newDate = sectionDateAt(new, items)

    // The gap is measured from the action's own date, not the old section's date. A due date of
    // the 5th dropped into a section dated the 8th gives 3. Staying in the same section, or
    // landing above every heading, gives 0.
    if (newDate != null && newDate != previousDate) {
        return ChronoUnit.DAYS.between(start, newDate)
    }

    return 0
}

/**
 * Returns the date of the nearest section heading at or above index i. A negative i takes no rows
 * and yields null.
 */
private fun sectionDateAt(i: Int, items: List<ListItem>): LocalDate? {
    return items
            .take(i + 1)
            .findLast { item -> item.type == ListItemType.SECTION_HEADING }?.sectionDate
}

/**
 * Pipeline: combine the inputs, map them to indexed rows, sort by index keys, then drop the keys.
 * Each list is then paired with the one before it, starting from listItems, to compute a DiffUtil
 * result. The diff is calculated before observeOn, so it runs on the emitting thread; only the
 * result moves to uiScheduler. rebatchRequests(1) asks upstream for one item at a time.
 */
@Suppress("UNCHECKED_CAST")
fun actionsStreamFromList(
        actionStream: Flowable<List<Action>>,
        toItems: (Actions) -> List<IndexedListItem>,
        listItems: List<ListItem>,
        dateStream: Flowable<ZoneLocalDate>,
        titleStream: Flowable<String>,
        uiScheduler: Scheduler
): Flowable<ListItemsDiff> {

    val combinedActionsStream = combineActions(actionStream, listItems, dateStream, titleStream)

    return combinedActionsStream
            .map(toItems)
            .map(::sortListItems)
            .map(::stripIndex)
            .scanPairs(listItems) { prev, curr ->
                ListItemsDiff(curr, DiffUtil.calculateDiff(ListDiffCallback(prev, curr)))
            }
            .observeOn(uiScheduler)
            .rebatchRequests(1)
}

@Suppress("UNCHECKED_CAST")
fun actionsStream(
        actionStream: Flowable<List<Action>>,
        toItems: (Pair<Actions, List<ActionRowItem>>) -> List<IndexedListItem>,
        listItems: List<ListItem>,
        dateStream: Flowable<ZoneLocalDate>,
        titleStream: Flowable<String>,
        calendarStream: Flowable<List<ActionRowItem>>,
        uiScheduler: Scheduler
): Flowable<ListItemsDiff> {

    val combinedActionsStream = combineActions(actionStream, listItems, dateStream, titleStream)
    // Every calendar row takes the latest title as its theme.
    val titledCalendarStream = withTitle(titleStream, calendarStream)

    fun toPairs():
            (Actions, List<ActionRowItem>) -> Pair<Actions, List<ActionRowItem>> {
        return { actions, actionRowItems ->
            Pair(actions, actionRowItems)
        }
    }

    // combineLatest emits nothing until both the combined actions and the titled calendar rows
    // have emitted at least once. After that, a change in either one rebuilds and diffs the whole
    // list.
    return Flowables.combineLatest(combinedActionsStream, titledCalendarStream, toPairs())
            .map(toItems)
            .map(::sortListItems)
            .map(::stripIndex)
            .scanPairs(listItems) { prev, curr ->
                ListItemsDiff(curr, DiffUtil.calculateDiff(ListDiffCallback(prev, curr)))
            }
            .observeOn(uiScheduler)
            .rebatchRequests(1)
}

/**
 * The same stream, for callers naming the rows shown moveList and the actions actionsExtractor.
 */
fun actionsStreamFromList(
        moveList: List<ListItem>,
        actionsExtractor: Flowable<List<Action>>,
        mapper: (Actions) -> List<IndexedListItem>,
        dateSource: Flowable<ZoneLocalDate>,
        stateFlow: Flowable<String>,
        scheduler: Scheduler
): Flowable<ListItemsDiff> = actionsStreamFromList(actionsExtractor, mapper, moveList, dateSource, stateFlow, scheduler)

private fun sortListItems(sectionList: List<IndexedListItem>): List<IndexedListItem> = sectionList.sortByKeys()


private fun combineActions(
        actionStream: Flowable<List<Action>>,
        listItems: List<ListItem>,
        dateStream: Flowable<ZoneLocalDate>,
        titleStream: Flowable<String>
): Flowable<Actions> {
    // combineLatest waits for a date and a title. The action stream starts with the actions
    // already shown in listItems, skipping rows without one, so the first build does not wait for
    // fresh actions.
    return Flowables
            .combineLatest(
                    dateStream,
                    actionStream
                            .startWith(listItems.mapNotNull { it.action }),
                    titleStream
            ) { d, a, t -> Actions(d, a, t) }
}

private fun withTitle(titleStream: Flowable<String>, actionRowCalendarStream: Flowable<List<ActionRowItem>>): Flowable<List<ActionRowItem>> {
    return Flowables.combineLatest(
            actionRowCalendarStream,
            titleStream
    ) { calendarItems, title ->
        calendarItems.map { calendarItem ->
            calendarItem.copy(theme = title)
        }
    }
}

private fun stripIndex(sectionList: List<IndexedListItem>): List<ListItem> = sectionList.toRows()

/**
 * Orders rows by section, then by row type within the section, then by item index. sortedWith is
 * stable, so full ties keep their incoming order.
 */
private fun List<IndexedListItem>.sortByKeys(): List<IndexedListItem> {
    return sortedWith(
            compareBy(
                    { it.index.sectionIndex },
                    { it.index.type },
                    { it.index.itemIndex }
            )
    )
}

/**
 * Indices outside the list are allowed and give null; this lets the first and last positions of a
 * move have no neighbour.
 */
private fun scheduleIndexAt(i: Int, items: List<ListItem>): Long? {
    return if (i in items.indices) {
        val item = items[i]
        if (item.type.isAction()) {
            item.action?.scheduleDisplayIndex
        } else {
            null
        }
    } else {
        null
    }
}

private fun List<IndexedListItem>.toRows(): List<ListItem> = map { it.item }

/**
 * Compares single-item sets. If the identifiers match, additions and removals are empty. The
 * modification set is also empty when the two actions are equal, because the intersection minus
 * the other set removes them.
 */
fun databasePersistUpdate(old: Action, updated: Action) {
    val database: FirebaseDatabase = database()

    val before = setOf(old)
    val after = setOf(updated)

    val patch = Patch(
            additions = after.minusById(before),
            removals = before.minusById(after),
            modifications = diff(
                    before = before.intersectById(after) - after,
                    after = after.intersectById(before) - before
            )
    )

    // Additions are written as whole objects under their identifier.
    val additions = patch.additions.associateBy { it.identifier }
    // Removed entries are written as null so that the database deletes them
    val removals = patch.removals.associate { it.identifier to null }
    // Each changed property becomes a path such as "id/property" mapped to its new value, so only
    // those fields are overwritten.
    val modifications = patch.modifications.flatMap { modification ->
        modification.patch.map { (key, value) ->
            "${modification.updated.identifier}/$key" to value
        }
    }.toMap()

    val root = (additions + removals + modifications)

    // An empty patch means nothing changed, so no database write is made.
    if (root.isNotEmpty()) {
        Log.i("DATABASE", "applyPatch: $root")
        // The write is not observed, so a failed write is neither reported nor retried here.
        database.getReference(patchCollection(patch)).updateChildren(root)
    }
}

/**
 * Returns the [Modification]s between the two [Collection] instances, after sorting both by identifier.
 */
inline fun <reified A : Model> diff(before: Collection<A>, after: Collection<A>): Set<Modification<A>> = diff(before.toSet().sortedById().asIterable(), after.toSet().sortedById().asIterable())

/**
 * Returns the [Modification]s between the two [Iterable] instances, compared pairwise.
 *
 * Only member properties not annotated with [Exclude] are compared.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified A : Model> diff(before: Iterable<A>, after: Iterable<A>): Set<Modification<A>> {
    // Pairs items by position, so both sequences must line up by identifier; if one is longer, its
    // extra items are dropped. The property list is rebuilt by reflection for every pair. A
    // property is left out when either its backing field or its getter carries Exclude.
    return before.zip(after).map { (first, second) ->
        // Only include properties that are not annotated with [Exclude]
        val propertyList = A::class.memberProperties.filterNot { property ->
            property.javaField?.annotations?.any { annotation -> annotation is Exclude } ?: false
                    ||
                    property.getter.annotations.any { annotation -> annotation is Exclude }
        }

        // Find changed properties
        val modifications = propertyList.filter { property ->
            property.get(first) != property.get(second)
        }

        // A Modification is produced for every pair, even when no property differs; then its patch
        // is empty. The patch maps each property name to its value from the updated item.
        Modification(
                original = first,
                updated = second,
                patch = modifications.associate { it.propertyName() to it.get(second) }
        )
    }.toSet()
}

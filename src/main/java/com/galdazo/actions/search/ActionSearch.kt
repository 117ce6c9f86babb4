/*
 * Turns typed queries and chosen filters into a stream of list diffs for the search results.
 * emitQuery and emitFilter push into two shared module-level relays. searchResults combines them,
 * debounces, and re-runs filterActions against the action stream for each new pair. It then sorts
 * the matches, pairs them with the latest theme to build ListItems, and diffs each list against
 * the previous one. Nothing is emitted until both a query and a filter have been emitted at least
 * once, because combineLatest waits for every source.
 */
package com.galdazo.actions.search

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.jakewharton.rxrelay2.PublishRelay
import com.galdazo.actions.model.Action
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.ui.list.ListDiffCallback
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemType
import com.galdazo.actions.ui.list.ListItemsDiff
import com.galdazo.actions.util.scanPairs
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Both relays are shared by every caller of searchResults; a PublishRelay keeps no last value, so
 * a query or filter emitted before subscribing is not replayed.
 */
private val queryRelay = PublishRelay.create<String>()
private val filterRelay = PublishRelay.create<FilterType>()
private val pairCombiner = BiFunction<String, FilterType, Pair<String, FilterType>> { query, filter -> Pair(query, filter) }

fun searchColouredActionsOnceAndStream(context: Context): Flowable<Boolean> {
    return Flowable.just(true)
}

fun searchResults(
    currentListItemsForDiffing: List<ListItem> = emptyList(),
    themeStream: Flowable<String>,
    actionStream: ConnectableFlowable<List<Action>> = actionsConnectableFlowable,
    debounce: Long = 300,
): Flowable<ListItemsDiff> {
    // query and filter changes are resolved against the action stream, then sorted
    val sortedActions = Observable.combineLatest(queryRelay, filterRelay, pairCombiner)
        .debounce(debounce, TimeUnit.MILLISECONDS)
        .distinctUntilChanged()

        .switchMap(Function(createSearchFunction(actionStream)))
        .toFlowable(BackpressureStrategy.LATEST)

        .map(Function(::sortedSearchListItems))

    // Re-emits whenever either the sorted results or the theme changes; DiffCalculator, seeded
    // with currentListItemsForDiffing, turns each new list into a ListItemsDiff.
    val combinedStream = Flowables.combineLatest(sortedActions, themeStream)
        .map(Function(combineActionsWithTheme()))
        .scanPairs(currentListItemsForDiffing, DiffCalculator)
        .observeOn(AndroidSchedulers.mainThread())
        .rebatchRequests(1)
    return combinedStream
}

private object SearchItemMapper : Function1<Pair<List<Action>, String>, List<ListItem>> {
    override fun invoke(pair: Pair<List<Action>, String>): List<ListItem> =
        pair.first
            .map {
                // Every item carries the same theme from the pair, and its type follows the
                // action's completed flag.
                ListItem(
                    id = it.identifier,
                    type = if (it.completed)
                        ListItemType.ACTION_COMPLETED
                    else
                        ListItemType.ACTION_UNCOMPLETED,
                    title = it.title,
                    action = it,
                    defaultTheme = pair.second)
            }
}

private object DiffCalculator : Function2<List<ListItem>, List<ListItem>, ListItemsDiff> {
    override fun invoke(old: List<ListItem>, new: List<ListItem>): ListItemsDiff {
        val diffCallback = ListDiffCallback(old, new)
        // This runs before observeOn in searchResults moves delivery to the main thread.
        val result = DiffUtil.calculateDiff(diffCallback)
        // ListItemsDiff pairs the new list with the DiffUtil result.
        return ListItemsDiff(new, result)
    }
}

private fun combineActionsWithTheme(): Function1<Pair<List<Action>, String>, List<ListItem>> =
    SearchItemMapper

private fun createSearchFunction(actionStream: ConnectableFlowable<List<Action>>): (Pair<String, FilterType>) -> Observable<List<Action>> =
    { (query, filter) -> filterActions(actionStream, query, filter) }

fun emitFilter(filter: FilterType) {
    filterRelay.accept(filter)
}

fun emitQuery(query: String) {
    // Trimmed, so leading or trailing spaces don't change the search; an all-space query becomes
    // empty, and an empty query matches every title.
    queryRelay.accept(query.trim().toString())
}

private fun filterActions(actionStream: ConnectableFlowable<List<Action>>, searchText: String, filter: FilterType): Observable<List<Action>> =
    actionStream
        .map(Function<List<Action>, List<Action>> { actions ->
            val filteredActions = listOf<Action>().toMutableList()
                .apply {
                    // First pass: every filter except NONE drops actions with no due value or
                    // marked for deletion; COMPLETED and INCOMPLETE then split on completed, and
                    // NONE yields an empty list.
                    actions.forEach { action ->
                        when (filter) {
                            FilterType.ALL -> action.due != null && !action.markedForDeletion
                            FilterType.COMPLETED -> action.due != null && !action.markedForDeletion && action.completed
                            FilterType.INCOMPLETE -> action.due != null && !action.markedForDeletion && !action.completed
                            FilterType.NONE -> false
                        }.let { passesFilter ->
                            if (passesFilter) add(action)
                        }
                    }
                }
            // Second pass keeps an action whose title or notes contain the query, ignoring case;
            // the when adds it at most once even if both match.
            listOf<Action>().toMutableList()
                .apply {
                    filteredActions.forEach { action ->
                        when {
                            action.title.matchesQuery(searchText) -> add(action)
                            action.notes.matchesQuery(searchText) -> add(action)
                            else -> {
                            }
                        }
                    }
                }
        })
        .toObservable()

private fun sortedSearchListItems(originalList: List<Action>): List<Action> {
    // false sorts before true, so incomplete actions come first, and within each group later due
    // dates come first.
    val sortByCompleted = compareBy<Action> { it.completed }
    val sortByDueDate = compareByDescending<Action> { it.due?.date }
    val sortByDueDateAndCompleted = sortByCompleted.then(sortByDueDate)
    return originalList.sortedWith(sortByDueDateAndCompleted)
}

private fun String.matchesQuery(query: String): Boolean =
    lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))

/*
 * Turns the database's lists into UI items, reorders them, and writes changes back to the Firebase
 * Realtime Database. Each database snapshot is filtered, sorted and mapped to ListsItem. An "add"
 * placeholder is appended, every item is stamped with the latest value of userIdPublisher as
 * defaultTheme, and each snapshot is diffed with DiffUtil against the one before it. Moving or
 * creating a list builds a Patch, flattens it into path-to-value pairs and writes them with one
 * updateChildren call. modeFlowable shares the latest Mode with every subscriber.
 */
package com.galdazo.actions.ui.lists

import android.util.Log
import androidx.recyclerview.widget.DiffUtil
import com.google.firebase.database.Exclude
import com.google.firebase.database.FirebaseDatabase
import com.galdazo.actions.App
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.calcDisplayIndex
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.Optional
import com.galdazo.actions.sync.auth
import com.galdazo.actions.sync.currentUserOnce
import com.galdazo.actions.sync.database
import com.galdazo.actions.sync.listsConnectableFlowable
import com.galdazo.actions.sync.newIdentifier
import com.galdazo.actions.sync.patchCollection
import com.galdazo.actions.util.scanPairs
import com.galdazo.actions.ui.lists.ListsConstraintLayout.Mode
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Flowables
import io.reactivex.subjects.PublishSubject
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

fun swapListItems(list: List<ListsItem>, a: Int, b: Int): List<ListsItem> {
    // The later item is placed at the earlier position and the earlier item at the later one;
    // the items between them stay where they are
    val (before, after) = if (a < b) a to b else b to a

    // Both indices must be within the list. For example, [A,B,C,D] with a=3 and b=1 gives before=1
    // and after=3, so the result is [A] + [D] + [C] + [B] + [] = [A,D,C,B].
    return list.take(before) +
            listOf(list[after]) + list.slice(before + 1 until after) + listOf(list[before]) +
            list.drop(after + 1)
}

/**
 * Hidden lists are dropped. The identifier breaks ties between equal displayIndex values, so lists
 * that share an index keep a stable order across snapshots.
 */
fun databaseListsOnceAndStream(): Flowable<List<ListsItem>> =
        listsConnectableFlowable
                .map { lists: List<ActionsList> -> lists.filter { !it.isHidden } }
                .map { lists: List<ActionsList> ->
                    lists.sortedWith(compareBy<ActionsList>({ it.displayIndex }, { it.identifier }))
                }
                .map { lists: List<ActionsList> -> lists.map(::actionsListToListsItem) }

fun listsItemsStream(
        initialItems: List<ListsItem>,
        userIdPublisher: Flowable<String>
): Flowable<ListsItemsDiff> {
    // startWith gives the stream a first snapshot before the database emits. The add placeholder
    // is appended after the sorted lists in every snapshot.
    val itemsWithAddItem = databaseListsOnceAndStream()
            .startWith(initialItems)
            .map { items: List<ListsItem> -> items + listOf(createAddItem(items)) }

    // combineLatest emits nothing until userIdPublisher has emitted once. After that it re-emits
    // whenever either the lists or the id change.
    val itemsWithUserId = Flowables.combineLatest(itemsWithAddItem, userIdPublisher)
            .map { pair: Pair<List<ListsItem>, String> ->
                pair.first.map {
                    it.copy(defaultTheme = pair.second)
                }
            }

    // The lambda receives the previous and the new item lists, starting from initialItems. The
    // DiffUtil result therefore describes how to go from what the adapter last showed to the new
    // list.
    return itemsWithUserId
            .scanPairs(initialItems) { old: List<ListsItem>, new: List<ListsItem> ->
                val diffCallback = ListsDiffCallback(old, new)
                ListsItemsDiff(
                        new,
                        DiffUtil.calculateDiff(diffCallback)
                )
            }
            .rebatchRequests(1)
}

// Placeholder item for adding a new list, ordered after all existing lists
fun createAddItem(listsItems: List<ListsItem>): ListsItem {
    // This picks the highest displayIndex among the items, treating items without a list as 0, and
    // uses 0 for an empty input. Passing it with a null second neighbour matches how
    // moveListWithCallback treats a move to the bottom.
    val displayIndex =
            listsItems.maxByOrNull { it.list?.displayIndex ?: 0L }?.list?.displayIndex ?: 0L
    val newList = ActionsList(
            "",
            "",
            App.requireContext().resources.getString(R.string.new_list),
            displayIndexUntyped = calcDisplayIndex(displayIndex, null)
    )
    // The third argument is true only when there are no lists yet.
    return ListsItem(
            "add",
            null,
            listsItems.isEmpty(),
            newList
    )
}

fun actionsListToListsItem(it: ActionsList): ListsItem {
    return ListsItem(it.identifier, it)
}

// Display index of the list at the given position, empty when the position is out of range
private fun displayIndexAt(index: Int, listsItems: List<ListsItem>): Single<Optional<Long>> {
    // The value is wrapped in Optional because an RxJava 2 Single cannot emit null. An item whose
    // list is null also yields an empty Optional.
    val empty = Single.just(Optional<Long>(null))
    if (index >= 0 && index < listsItems.size) {
        return Single.just(Optional<Long>(listsItems[index].list?.displayIndex))
    }
    return empty
}

fun moveList(
        e: MoveEvent
): Maybe<ModelUpdate> {
    return moveListWithCallback(e, ::databasePersistUpdate)
}

fun moveListWithCallback(
        e: MoveEvent,
        callback: (old: ActionsList, new: ActionsList) -> Unit
): Maybe<ModelUpdate> {
    // The list is already reordered: the moved item is at e.to.
    val to = e.to
    val allListItems = e.listsItems!!

    // An item with no list yields an empty Maybe, and nothing is written to the database.
    val listItemToUpdate = allListItems[to].list
            ?: return Maybe.empty()

    // The new index is computed from the neighbours directly above and below the new position. At
    // the top the upper value is empty, and at the bottom the lower value is empty.
    return Single.zip(
            displayIndexAt(to - 1, allListItems),
            displayIndexAt(to + 1, allListItems),
            BiFunction { above: Optional<Long>, below: Optional<Long> ->
                val newDisplayIndex = calcDisplayIndex(above.value, below.value)

                val middleList = listItemToUpdate.copy(
                        displayIndexUntyped = newDisplayIndex
                )

                ModelUpdate(listItemToUpdate, middleList)
            }
    )
            .doOnSuccess {
                // The callback runs only after the update has been computed. Both fields were set
                // just above, so the non-null assertions hold here.
                callback(it.before!!, it.after!!)
            }
            .toMaybe()
}

/**
 * The old and new lists are wrapped in single-element sets. The diff against them yields a Patch
 * of additions, removals and property-level modifications.
 */
fun databasePersistUpdate(old: ActionsList, new: ActionsList) {
    val database: FirebaseDatabase = database()
    val oldModels = setOf(old)
    val newModels = setOf(new)

    val computePatchDiff: () -> Set<Modification<ActionsList>> = {
        ((oldModels intersectById newModels) - newModels).sortedById()
                .zip(((newModels intersectById oldModels) - oldModels).sortedById())
                .map { (oldChild, newChild) ->
                    val patch = ActionsList::class.memberProperties
                            // Properties marked as excluded are not written to the database
                            .filter {
                                // The Exclude annotation is looked up on the backing field first
                                // and then on the getter. A property marked on either is left out
                                // of the patch, matching what Firebase leaves out when it
                                // serializes the object.
                                val exclude = it.javaField?.annotations?.firstOrNull { annotation -> annotation is Exclude } as? Exclude
                                        ?: it.getter.annotations.firstOrNull { annotation -> annotation is Exclude } as Exclude?
                                exclude == null
                            }
                            .filter { it.get(oldChild) != it.get(newChild) }
                            .map { propertyName(it) to it.get(newChild) }
                            .toMap()

                    Modification(oldChild, newChild, patch)
                }
                .toSet()
    }

    val patch = Patch(
            additions = newModels minusById oldModels,
            removals = oldModels minusById newModels,
            modifications = computePatchDiff()
    )

    // Additions are keyed by identifier with the whole object as the value. Removals map the
    // identifier to null, which deletes that node in an updateChildren call. Edits are keyed as
    // identifier/propertyName, so only the changed fields are written.
    val additions = patch.additions.map { it.identifier to it }
    val removals = patch.removals.map { it.identifier to null }
    val edits = patch.modifications.flatMap {
        it.patch.entries.map { entry ->
            (it.updated.identifier + "/" + entry.key) to entry.value
        }
    }
    val refactoredPatch = listOf(additions, removals, edits).flatten().toMap()

    if (refactoredPatch.isNotEmpty()) {
        Log.i("DATABASE", "applyPatch: $refactoredPatch")
        // All entries are applied as one multi-path update under the reference that
        // patchCollection returns for this patch.
        database.getReference(patchCollection(patch)).updateChildren(refactoredPatch)
    }
}

/**
 * Emissions made before anything subscribes are lost here. modeFlowable is the replaying view.
 */
val modePublisher: PublishSubject<Mode> = PublishSubject.create()

// Stores the list under a new identifier for the current user and emits the stored list
fun createList(list: ActionsList): Maybe<ActionsList> {
    // The copy takes newIdentifier() as its first constructor argument, so each call produces a
    // distinct key.
    val model = list.copy(newIdentifier())
    val auth = auth()
    val database: FirebaseDatabase = database()
    val models = setOf(model)

    // Each model is reassigned to the current user. A copy that is not an ActionsList is dropped.
    return currentUserOnce(auth)
            .map { userId: String ->
                models.asSequence()
                        .mapNotNull { it.copyToOwner(userId) as? ActionsList }
                        .toSet()
            }
            .doOnSuccess { newModels ->
                val oldModels = emptySet<ActionsList>()

                // oldModels is empty, so the intersections are empty and there are no
                // modifications or removals. Only additions, containing the full object, are
                // written.
                val computePatchDiff: () -> Set<Modification<ActionsList>> = {
                    ((oldModels intersectById newModels) - newModels).sortedById()
                            .zip(((newModels intersectById oldModels) - oldModels).sortedById())
                            .map { (oldChild, newChild) ->
                                val patch = ActionsList::class.memberProperties
                                        // Properties marked as excluded are not written to the database
                                        .filter {
                                            val exclude = it.javaField?.annotations?.firstOrNull { annotation -> annotation is Exclude } as? Exclude
                                                    ?: it.getter.annotations.firstOrNull { annotation -> annotation is Exclude } as Exclude?
                                            exclude == null
                                        }
                                        .filter { it.get(oldChild) != it.get(newChild) }
                                        .map { propertyName(it) to it.get(newChild) }
                                        .toMap()

                                Modification(oldChild, newChild, patch)
                            }
                            .toSet()
                }

                val patch = Patch(
                        additions = newModels minusById oldModels,
                        removals = oldModels minusById newModels,
                        modifications = computePatchDiff()
                )

                val additions = patch.additions.map { it.identifier to it }
                val removals = patch.removals.map { it.identifier to null }
                val edits = patch.modifications.flatMap {
                    it.patch.entries.map { entry ->
                        (it.updated.identifier + "/" + entry.key) to entry.value
                    }
                }
                val refactoredPatch = listOf(additions, removals, edits).flatten().toMap()

                if (refactoredPatch.isNotEmpty()) {
                    Log.i("DATABASE", "applyPatch: $refactoredPatch")
                    database.getReference(patchCollection(patch)).updateChildren(refactoredPatch)
                }
            }
            .map { models -> models.first() }
}

/**
 * LATEST keeps only the newest mode under backpressure, and startWith makes SELECT the first
 * value. replay(1) with an immediate connect() makes the stream live when it is initialised, so
 * late subscribers still receive the current mode.
 */
val modeFlowable: Flowable<Mode> =
        modePublisher
                .toFlowable(BackpressureStrategy.LATEST)
                .startWith(Mode.SELECT)
                .replay(1)
                .apply { connect() }

/*
 * Turns the streamed collection of lists into themed picker items for an action's detail screen,
 * and writes changes to actions, repeats, reminders and lists back to Firebase. Visible lists are
 * combined with the dark-mode theme name, given fixed title, remove and add entries, then sorted
 * by item type and display index. Each new item list is diffed against the one before it for a
 * RecyclerView. Every write describes additions, removals and changed properties as a Patch, which
 * applyPatch merges into one updateChildren call on the collection chosen by patchCollection.
 */
package com.galdazo.actions.actiondetails

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.DiffUtil
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Exclude
import com.galdazo.actions.App
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.calcDisplayIndex
import com.galdazo.actions.model.color
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.randomThemeId
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.model.textColor
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.sync.auth
import com.galdazo.actions.sync.currentUserOnce
import com.galdazo.actions.sync.database
import com.galdazo.actions.sync.ThemePreferences.getThemeByName
import com.galdazo.actions.sync.listsConnectableFlowable
import com.galdazo.actions.sync.newIdentifier
import com.galdazo.actions.sync.ThemePreferences.observeDarkModeTheme
import com.galdazo.actions.sync.patchCollection
import com.galdazo.actions.util.scanPairs
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.rxkotlin.combineLatest
import io.reactivex.subjects.PublishSubject
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.WeekFields

/**
 * Month as a zero-based index: January gives 0 and December gives 11.
 */
fun zeroBasedIndex(date: LocalDate): Int = date.monthValue - 1

/**
 * Week of month where weeks start on anchor and a first partial week counts as week 1; with anchor
 * Monday and a month starting on Wednesday, day 1 is week 1 and the first Monday is week 2.
 */
fun fieldValue(date: LocalDate, anchor: DayOfWeek): Int =
        date.get(WeekFields.of(anchor, 1).weekOfMonth())

fun zeroBasedIndex(value: LocalDateTime): Int = value.monthValue - 1

/**
 * scanPairs gets previousList as its seed and DiffCalculator to turn consecutive item lists into
 * diffs; rebatchRequests(1) asks upstream for one item at a time.
 */
fun observeListDiffs(previousList: List<DetailListItem>, context: Context): Flowable<DetailListItemsDiff> =
        databaseListsOnceAndStream(context).scanPairs(previousList, DiffCalculator).rebatchRequests(1)

/**
 * With an empty target set, every reminder becomes a removal, and modificationsBetween finds no
 * pairs, so only null writes are sent.
 */
fun deleteReminders(previousItems: Set<Rem>) {
    val db = database
    val empty = emptySet<Rem>()
    applyPatch(db, Patch(empty.minusById(previousItems), previousItems.minusById(empty), modificationsBetween(previousItems, empty, Rem::class)))
}

/**
 * Repeats, reminders and then the action are written as three separate updates, each to its own
 * collection. If the identifier changed, the action patch adds the new one and removes the old.
 */
fun applyActionChanges(old: Action, new: Action) {
    applyPatch(database, Patch(new.repeats.minusById(old.repeats), old.repeats.minusById(new.repeats), modificationsBetween(old.repeats, new.repeats, Rep::class)))
    applyPatch(database, Patch(new.reminders.minusById(old.reminders), old.reminders.minusById(new.reminders), modificationsBetween(old.reminders, new.reminders, Rem::class)))
    applyPatch(database, Patch(setOf(new).minusById(setOf(old)), setOf(old).minusById(setOf(new)), modificationsBetween(setOf(old), setOf(new), Action::class)))
}

object ActionListManager {
    fun getInstance() = this
    /**
     * actionSubject is a PublishSubject, so only subscribers present at the time receive the
     * action.
     */
    fun updateAction(action: Action) = actionSubject.onNext(action)
}

val actionSubject: PublishSubject<Action> = PublishSubject.create<Action>()
val scheduleDateSubject: PublishSubject<ScheduleDate> = PublishSubject.create<ScheduleDate>()

fun deleteRepeats(previousItems: Set<Rep>) {
    val db = database
    val empty = emptySet<Rep>()
    applyPatch(db, Patch(empty.minusById(previousItems), previousItems.minusById(empty), modificationsBetween(previousItems, empty, Rep::class)))
}

/**
 * Emits the matching action on every emission of the actions stream that contains it, and skips
 * emissions without it. Unchanged repeats are not filtered out.
 */
fun observeActionById(identifier: String): Flowable<Action> = actionsConnectableFlowable.flatMapIterable { actions -> listOfNotNull(actions.find { it.identifier == identifier }) }

fun createList(list: ActionsList): Maybe<ActionsList> {
    // The copy gets a fresh identifier and a random theme before an owner is set.
    val model = list.copy(identifierUntyped = newIdentifier(), themeIdUntyped = randomThemeId())
    val firebaseAuth = auth
    val db = database
    val models = setOf(model)
    // copyToOwner results that are not ActionsList are dropped. The final map returns the single
    // created list.
    return currentUserOnce(firebaseAuth)
            .map { userId -> models.asSequence().mapNotNull { it.copyToOwner(userId) as? ActionsList }.toSet() }
            .doOnSuccess {
                val empty = emptySet<ActionsList>()
                // An empty old set makes every item an addition, with no removals or
                // modifications.
                applyPatch(db, Patch(it.minusById(empty), empty.minusById(it), ListDiffComputer(empty, it).invoke()))
            }
            .map { created -> created.first() }
}

/**
 * Orders items by the declaration order of DetailItemType.
 */
private object TypeOrderSelector : (DetailListItem) -> Int {
    override fun invoke(item: DetailListItem): Int = item.type.ordinal
}

/**
 * The placeholder list's display index comes from calcDisplayIndex applied to the largest existing
 * display index, or 0 when there are no lists.
 */
fun newListEntry(lists: List<ActionsList>, background: String) = DetailListItem(
        "add",
        App.requireContext().resources.getString(R.string.add_new_list),
        getThemeByName(background).backgroundColor,
        getThemeByName(background).textColor,
        Long.MAX_VALUE,
        DetailItemType.ADD,
        ActionsList("", "", App.requireContext().resources.getString(R.string.new_list), displayIndexUntyped = calcDisplayIndex(lists.maxByOrNull { l -> l.displayIndex }?.displayIndex ?: 0L,
                null)))

/**
 * Hidden lists are dropped. combineLatest emits again whenever the lists or the theme change, once
 * each has emitted at least once.
 */
fun databaseListsOnceAndStream(context: Context): Flowable<List<DetailListItem>> = listsConnectableFlowable
        .map { lists -> lists.filter { !it.isHidden } }
        .combineLatest(observeDarkModeTheme(context))
        .map { it.first.toListItems(it.second) }

/**
 * Section entries are prepended, but the sort decides the final order: by type first, then by
 * display index within a type.
 */
fun List<ActionsList>.toListItems(background: String): List<DetailListItem> =
        (buildSectionEntries(this, background) + this.map { it.toListItem(background) })
                .sortedWith(compareBy(TypeOrderSelector, DisplayIndexSelector))

private object DisplayIndexSelector : (DetailListItem) -> Long {
    override fun invoke(it: DetailListItem): Long = it.displayIndex
}

/**
 * True only for the "remove" item, when the action is null or has no due date.
 */
fun isRemovableEntry(action: Action?, item: DetailListItem): Boolean {
    val dueDate = action?.due
    return dueDate == null && item.id == "remove"
}

private object DiffCalculator : (List<DetailListItem>, List<DetailListItem>) -> DetailListItemsDiff {
    /**
     * DiffUtil runs on whatever thread emits the pair.
     */
    override fun invoke(previous: List<DetailListItem>, current: List<DetailListItem>): DetailListItemsDiff = DetailListItemsDiff(current, DiffUtil.calculateDiff(DetailListDiffCallback(previous, current)))
}

private class ListDiffComputer(private val old: Set<ActionsList>, private val new: Set<ActionsList>) : () -> Set<Modification<ActionsList>> {
    override fun invoke(): Set<Modification<ActionsList>> = modificationsBetween(old, new, ActionsList::class)
}

// Pairs the items present in both sets that changed and records each changed property
// (skipping ones marked with Exclude) with its new value.
private inline fun <reified T : Model> modificationsBetween(old: Set<T>, new: Set<T>, type: KClass<T>): Set<Modification<T>> {
    // intersectById keeps items whose identifier is present in the other set, and subtracting by
    // equality leaves only changed ones. For old {A1,B1} and new {A2,B1,C1}, changedOld is {A1}
    // and changedNew is {A2}.
    val changedOld = old.intersectById(new) - new
    val changedNew = new.intersectById(old) - old
    // Both sides hold the same identifiers, so sorting by id makes zip pair each item's before and
    // after versions.
    return changedOld.sortedById().zip(changedNew.sortedById()).map { (before, after) ->
        val changed = type.memberProperties
                .filter { property ->
                    val exclude = property.javaField?.annotations?.firstOrNull { it is Exclude } as? Exclude
                            ?: property.getter.annotations.firstOrNull { it is Exclude } as Exclude?
                    exclude == null
                }
                .filter { it.get(before) != it.get(after) }
        // Keys come from propertyName, and values are taken from the updated item.
        Modification(before, after, changed.map { Pair(propertyName(it), it.get(after)) }.toMap())
    }.toSet()
}

// Writes additions, removals (as null values) and changed fields in a single update.
private fun <T : Model> applyPatch(database: DatabaseReference, patch: Patch<T>) {
    val additions: List<Pair<String, Any?>> = patch.additions.map { it.identifier to it }
    // In updateChildren, a null value deletes the node at that key.
    val removals: List<Pair<String, Any?>> = patch.removals.map { it.identifier to null }
    // Each changed field becomes an "identifier/property" path, so only that field is overwritten,
    // not the whole item.
    val modifications: List<Pair<String, Any?>> = patch.modifications.flatMap { modification ->
        modification.patch.map { (key, value) -> "${modification.updated.identifier}/$key" to value }
    }
    // toMap keeps the last value for duplicate keys, so modifications override removals, which
    // override additions.
    val updates = listOf(additions, removals, modifications).flatten().toMap()
    // No write is issued when the patch holds no changes.
    if (updates.isNotEmpty()) {
        Log.i("DATABASE", "applyPatch: $updates")
        database.child(patchCollection(patch)).updateChildren(updates)
    }
}

/**
 * The fixed entries use the theme colours. Title has Long.MIN_VALUE and remove Long.MAX_VALUE as
 * display index.
 */
fun buildSectionEntries(lists: List<ActionsList>, background: String) = listOf(
        DetailListItem(
                "title",
                "title",
                getThemeByName(background).backgroundColor,
                getThemeByName(background).textColor,
                Long.MIN_VALUE,
                DetailItemType.TITLE
        ),
        DetailListItem(
                "remove",
                App.requireContext().resources.getString(R.string.no_list),
                getThemeByName(background).backgroundColor,
                getThemeByName(background).textColor,
                Long.MAX_VALUE,
                DetailItemType.REMOVE
        ),
        newListEntry(lists, background)
)

fun ActionsList.toListItem(background: String): DetailListItem {
    // Colours the list defines take precedence, with the theme's card and text colours used
    // otherwise.
    val color = this.color ?: getThemeByName(background).actionCardColor
    val textColor = this.textColor ?: getThemeByName(background).textColor
    return DetailListItem(this.identifier,
            this.title,
            color,
            textColor,
            this.displayIndex,
            list = this)
}

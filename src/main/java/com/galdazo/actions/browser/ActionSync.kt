/*
 * Turns an action's repeat rule and reminders into readable text, and syncs deletions, deletion
 * marks and undo of those marks to the Firebase database. The deletion entry points read actions
 * through RxJava and push changes through `pushPatch`. Each change is built as a `Patch` from a
 * before set and an after set: items only in before are removals, items only in after are
 * additions, and items with the same identifier but different contents are modifications. The
 * patch is then flattened into one `updateChildren` call. The subscriptions started by the entry
 * points all go into a shared `CompositeDisposable`.
 */
package com.galdazo.actions.browser

import android.content.res.Resources
import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Exclude
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.DataStreams
import com.galdazo.actions.sync.actionOnce
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.sync.actionsOnce
import com.galdazo.actions.sync.patchCollection
import com.galdazo.actions.util.RecurrenceRule
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.reflect.KClass
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Shared holder for every subscription started by the delete, mark and undo functions below.
 */
private val disposables = CompositeDisposable()

/**
 * Gives null when the repeat or its rule is null; otherwise it parses the rule text.
 */
fun toRecurrenceRule(repeat: Rep?): RecurrenceRule? = repeat?.rule?.let(::RecurrenceRule)

/**
 * Only the first repeat of the action is described. A null action or an empty repeat set gives
 * null through `describeRepeat`.
 */
fun formatRepeat(resources: Resources, action: Action?): String? = describeRepeat(resources,
    action?.repeats?.firstOrNull()
)

/**
 * A null action passes two null reminders, so the result is the no-reminders string.
 */
fun describeActionReminders(resources: Resources, action: Action?, timeOnly: Boolean): String =
    describeReminders(resources,
        remindBefore = action?.beforehandReminder(),
        remindOnTheDay = action?.onTheDayReminder(),
        timeOnly = timeOnly)

fun describeReminders(
    resources: Resources,
    remindBefore: Rem?,
    remindOnTheDay: Rem?,
    timeOnly: Boolean
): String {
    val onTheDayString = remindOnTheDay?.let {
        // `time` is read as seconds since midnight. For example, 30600 gives 30600 / 60 % 60 = 30
        // minutes and 30600 / 3600 = 8 hours, so 8:30. `LocalTime.of` throws for hours above 23,
        // so `time` must stay under 86400.
        val minutesIntoTheDay = remindOnTheDay.time / 60 % 60
        val time = LocalTime.of(
            (remindOnTheDay.time / 60 / 60).toInt(), // hours
            minutesIntoTheDay.toInt(),
            0
        )
        val timePretty = time.format(timeFormatter())
        when {
            // With `timeOnly`, only the formatted time is returned; otherwise it is wrapped in the
            // on-the-day sentence.
            !timeOnly -> resources.getString(R.string.reminder_on_the_day_at_time,
                timePretty
            )
            else      -> timePretty
        }
    }
    val beforehandString =
        remindBefore?.let {
            // The offset may be stored as negative. `abs` makes -2 and 2 both read as 2 days
            // before, and n picks the plural form.
            val n = abs(remindBefore.dateOffset).toInt()
            resources.getQuantityString(R.plurals.reminder_n_days_before, n, n)
        }
    // The on-the-day text comes first and the two parts are joined with " & ". When neither
    // reminder exists, the fallback string is used.
    return when (onTheDayString == null && beforehandString == null) {
        true -> resources.getString(R.string.no_reminders)
        else -> listOfNotNull(onTheDayString, beforehandString).joinToString(" & ")
    }
}

fun describeRepeat(resources: Resources, repeat: Rep?): String? {
    // Returns null for a missing rule or one that never repeats, so callers can hide the repeat
    // line.
    val rule = toRecurrenceRule(repeat)?.takeUnless(RecurrenceRule::isNever) ?: return null
    val parts = mutableListOf<String>()
    parts.add(
        when (rule.frequency) {
            RecurrenceRule.Frequency.Weekly  -> resources.getQuantityString(R.plurals.repeats_every_n_weeks,
                rule.interval, rule.interval)
            RecurrenceRule.Frequency.Monthly -> resources.getQuantityString(R.plurals.repeats_every_n_months,
                rule.interval, rule.interval)
            RecurrenceRule.Frequency.Yearly  -> resources.getQuantityString(R.plurals.repeats_every_n_years,
                rule.interval, rule.interval)
            else                             -> resources.getQuantityString(R.plurals.repeats_every_n_days,
                rule.interval, rule.interval)
        }
    )
    if (rule.hasDays()) {
        // Weekday names follow the order of `rule.days` and use the device locale.
        val days = rule.days.map(::getDayName).joinToString(separator = ", ")
        parts.add(resources.getString(R.string.repeat_on_weekdays, days))
    }
    if (rule.hasDayPosition()) {
        val weekday = getDayName(rule.dayPosition!!.first)
        // The position value indexes the ordinals array, so it must lie inside that array's
        // bounds.
        val nth = resources.getStringArray(R.array.ordinals)[rule.dayPosition!!.second.toInt()]
        parts.add(resources.getString(R.string.repeat_on_nth_weekday, nth, weekday))
    }
    val line1 = parts.joinToString(separator = " ")
    // A count takes precedence over an until date when both are set. Having neither means the rule
    // repeats forever.
    val line2 = when {
        rule.count != null -> resources.getQuantityString(R.plurals.repeats_n_times, rule.count!!,
            rule.count)
        rule.until != null -> {
            val date = rule.until!!.format(dateFormatter())
            String.format(resources.getString(R.string.repeats_until_date), date)
        }
        else               -> resources.getString(R.string.repeats_forever)
    }
    // The frequency line with its day parts is followed by the end condition, separated by a
    // comma.
    return listOf(line1, line2).joinToString(separator = ", ")
}

fun getDayName(day: DayOfWeek): String {
    val calendar = Calendar.getInstance()
    // DayOfWeek counts from Monday = 1, Calendar from Sunday = 1
    val dayOfWeek = day.getValue() % DayOfWeek.SUNDAY.getValue() + 1
    calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek)
    return calendar.getDisplayName(
        Calendar.DAY_OF_WEEK,
        Calendar.LONG, Locale.getDefault()
    )
}

fun deleteMarkedActions() {
    // Only actions whose deletion mark is set reach `deleteAction`; each one is deleted
    // separately.
    val disposable = actionsOnce().filter(MarkDeletedFilter.instance)
        .subscribe(DeleteActionConsumer.instance, DeleteActionErrorHandler.instance)
    disposables.add(disposable)
}

fun deleteAction(action: Action) = applyActionPatch(action)

fun markActionDeleted(identifier: String) {
    // Loads one action by identifier and sets its deletion mark. Errors are only logged.
    val disposable = actionOnce(identifier)
        .subscribe(MarkDeletionConsumer.instance, MarkDeletionErrorHandler.instance)
    disposables.add(disposable)
}

fun undoDeletedActions() {
    // Clears the mark on every action that currently has it.
    val disposable = actionsOnce().filter(UndoMarkedFilter.instance)
        .subscribe(UndoDeletionConsumer.instance, UndoDeletionErrorHandler.instance)
    disposables.add(disposable)
}

/**
 * Each of the three patches has an empty after set. So every item before becomes a removal,
 * additions stay empty, and `diffModifications` finds nothing because the id intersection with an
 * empty set is empty. Repeats and reminders are removed before the action itself.
 */
private fun applyActionPatch(action: Action) {
    val repeatsAfter = setOf<Rep>()
    val repeatsBefore = action.repeats
    // An action with no repeats gives an empty patch, which `pushPatch` skips without writing.
    pushPatch(
        DataStreams.database,
        Patch(
            removals = repeatsBefore.minusById(repeatsAfter),
            additions = repeatsAfter.minusById(repeatsBefore),
            modifications = diffModifications(Rep::class,
                repeatsBefore, repeatsAfter
            )
        )
    )

    val remindersAfter = setOf<Rem>()
    val remindersBefore = action.reminders
    pushPatch(
        DataStreams.database,
        Patch(
            removals = remindersBefore.minusById(remindersAfter),
            additions = remindersAfter.minusById(remindersBefore),
            modifications = diffModifications(Rem::class,
                remindersBefore,
                remindersAfter
            )
        )
    )
    val actionsAfter = setOf<Action>()
    val actionsBefore = setOf(action)
    pushPatch(
        DataStreams.database,
        Patch(
            removals = actionsBefore.minusById(actionsAfter),
            additions = actionsAfter.minusById(actionsBefore),
            modifications = diffModifications(Action::class,
                actionsBefore,
                actionsAfter
            )
        )
    )
}

fun deleteActionsInList(list: String) {
    // `take(1)` acts on the first emitted action list only. Every action in that list is deleted,
    // then the list entry itself is removed.
    val disposable = actionsConnectableFlowable
        .take(1L)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())
        .map { actions: List<Action> -> actions.filter { it.list == list } }
        .subscribe({ actions ->
            actions.forEach(::deleteAction)
            // An `ActionsList` built from the name alone is enough here, since only its identifier
            // is written, as a null removal.
            val listsBefore = setOf(ActionsList(list))
            val listsAfter = setOf<ActionsList>()
            val patch = Patch(
                additions = listsAfter.minusById(listsBefore),
                removals = listsBefore.minusById(listsAfter),
                modifications = diffModifications(ActionsList::class,
                    before = listsBefore,
                    after = listsAfter
                )
            )
            pushPatch(DataStreams.database, patch)
            Log.i("DELETE LIST", "List: $list")
        }, DeleteListErrorHandler.instance)
    disposables.add(disposable)
}

/**
 * Maps the typed flag onto the `markedForDeletionUntyped` constructor property of the generated
 * copy.
 */
private fun Action.copy(markedForDeletion: Boolean) = copy(markedForDeletionUntyped = markedForDeletion)

/**
 * 12-hour clock with an AM/PM marker, such as 8:30 AM. A new formatter is built on each call.
 */
fun timeFormatter(): DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

/**
 * Day number, full month name and four-digit year.
 */
fun dateFormatter(): DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy")

/**
 * Items with a matching identifier that are not equal count as changed. Sorting both sides by id
 * lets `zip` pair each old item with its new one. For example, before {A(id 1, marked false)} and
 * after {A(id 1, marked true)} pair up and give the changes {marked: true}.
 */
private inline fun <reified T : Model> diffModifications(type: KClass<T>, before: Set<T>, after: Set<T>): Set<Modification<T>> {
    val changedBefore = before.intersectById(after) - after
    val changedAfter = after.intersectById(before) - before
    return changedBefore.sortedById().zip(changedAfter.sortedById()).map { (original, updated) ->
        // Properties marked @Exclude on the field or the getter are not synced
        val changes = type.memberProperties
            .filter { property ->
                val exclude = property.javaField?.annotations?.firstOrNull { it is Exclude } as? Exclude
                    ?: property.getter.findAnnotation<Exclude>()
                // A property is kept only when neither its backing field nor its getter carries
                // `@Exclude`.
                exclude == null
            }
            .filter { property -> property.get(original) != property.get(updated) }
            .map { property -> Pair(property.propertyName(), property.get(updated)) }
            .toMap()
        Modification(original, updated, changes)
    }.toSet()
}

private fun <T : Model> pushPatch(database: DatabaseReference, patch: Patch<T>) {
    // Additions write the whole object under its identifier. Removals write null under the
    // identifier, which deletes that child in Firebase.
    val additions = patch.additions.map { it.identifier to it }
    val removals = patch.removals.map { it.identifier to null }
    // Modified properties are written as "<identifier>/<property>" paths
    val modifications = patch.modifications.flatMap { modification ->
        modification.patch.map { (key, value) -> "${modification.updated.identifier}/$key" to value }
    }
    // `toMap` keeps the last value for a repeated key. Modification keys contain a slash, so they
    // do not collide with whole-item keys.
    val changes = listOf(additions, removals, modifications).flatten().toMap()
    // An empty patch sends nothing to the database.
    if (changes.isNotEmpty()) {
        Log.i("DATABASE", "applyPatch: $changes")
        // All paths go to the collection chosen by `patchCollection` in a single `updateChildren`
        // call.
        database.child(patchCollection(patch)).updateChildren(changes)
    }
}

/**
 * Passes only actions already marked for deletion. It is used once as a shared singleton.
 */
private class MarkDeletedFilter : Predicate<Action> {
    companion object {
        val instance = MarkDeletedFilter()
    }

    override fun test(t: Action): Boolean = t.markedForDeletion
}

/**
 * Logs and then deletes each action it receives, together with that action's repeats and
 * reminders.
 */
private class DeleteActionConsumer : Consumer<Action> {
    companion object {
        val instance = DeleteActionConsumer()
    }

    override fun accept(action: Action) {
        Log.d("DATABASE",
            "DELETE ACTION: ${action.title} with identifier: ${action.identifier}"
        )
        deleteAction(action)
    }
}

private class MarkDeletionConsumer : Consumer<Action> {
    companion object {
        val instance = MarkDeletionConsumer()
    }

    override fun accept(action: Action) {
        Log.d("DATABASE",
            "MARK DELETION FOR ACTION: ${action.title} with identifier: ${action.identifier}"
        )
        val actionsBefore = setOf(action)
        // The copy keeps the same identifier, so the patch has no additions or removals, only a
        // modification of the mark. If the action was already marked, the copy equals the original
        // and nothing is written.
        val actionsAfter = setOf(action.copy(markedForDeletion = true))
        val patch = Patch(
            additions = actionsAfter.minusById(actionsBefore),
            removals = actionsBefore.minusById(actionsAfter),
            modifications = diffModifications(Action::class,
                before = actionsBefore,
                after = actionsAfter
            )
        )
        pushPatch(DataStreams.database, patch)
    }
}

/**
 * Mirror of the mark consumer: the mark is set to false, and an action already unmarked produces
 * no write.
 */
private class UndoDeletionConsumer : Consumer<Action> {
    companion object {
        val instance = UndoDeletionConsumer()
    }

    override fun accept(action: Action) {
        Log.d("DATABASE",
            "UNDO DELETION FOR ACTION: ${action.title} with identifier: ${action.identifier}"
        )
        val actionsBefore = setOf(action)
        val actionsAfter = setOf(action.copy(markedForDeletion = false))
        val patch = Patch(
            additions = actionsAfter.minusById(actionsBefore),
            removals = actionsBefore.minusById(actionsAfter),
            modifications = diffModifications(Action::class,
                before = actionsBefore,
                after = actionsAfter
            )
        )
        pushPatch(DataStreams.database, patch)
    }
}

/**
 * Only logs the error. RxJava ends the subscription after `onError`, so no further actions are
 * deleted by that call.
 */
private class DeleteActionErrorHandler : Consumer<Throwable> {
    companion object {
        val instance = DeleteActionErrorHandler()
    }

    override fun accept(e: Throwable) {
        Log.e("DELETE ACTION", e.toString())
    }
}

/**
 * Logs failures of the list lookup or of the deletion callback in `deleteActionsInList`.
 */
private class DeleteListErrorHandler : Consumer<Throwable> {
    companion object {
        val instance = DeleteListErrorHandler()
    }

    override fun accept(e: Throwable) {
        Log.e("DELETE LIST", e.toString())
    }
}

/**
 * Logs failures when loading or marking a single action.
 */
private class MarkDeletionErrorHandler : Consumer<Throwable> {
    companion object {
        val instance = MarkDeletionErrorHandler()
    }

    override fun accept(e: Throwable) {
        Log.e("MARK ACTION DELETE", e.toString())
    }
}
/**
 * Undo applies only to actions that currently carry the deletion mark; the others are left as they
 * are.
 */
private class UndoMarkedFilter : Predicate<Action> {
    companion object {
        val instance = UndoMarkedFilter()
    }

    override fun test(t: Action): Boolean = t.markedForDeletion
}

/**
 * Logs failures of the undo pass; the subscription then ends.
 */
private class UndoDeletionErrorHandler : Consumer<Throwable> {
    companion object {
        val instance = UndoDeletionErrorHandler()
    }

    override fun accept(e: Throwable) {
        Log.e("MARK ACTION DELETE", e.toString())
    }
}

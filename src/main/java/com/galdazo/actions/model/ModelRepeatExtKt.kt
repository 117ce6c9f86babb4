/*
 * Builds the next occurrence of a completed, repeating action. repeat requires a completion date,
 * a due date and a first repeat entry, and it returns null if any of these is missing.
 * repeatDueDate then derives the next due date from that entry's RFC 5545 rule. Only the
 * on-completion mode yields a date, and any other mode, an invalid rule or a used-up count also
 * gives null. The result is a copy of the action with fresh identifiers, completion reset and the
 * new due date. The private copy overloads map descriptive parameter names onto the untyped
 * fields.
 */
@file:JvmName("ModelRepeatExtKt")

package com.galdazo.actions.model

import java.util.Date
import java.util.TimeZone

import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Duration
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException
import org.dmfs.rfc5545.recur.RecurrenceRule
import org.threeten.bp.ZoneOffset

private fun repeatDueDate(rep: Rep, completionDate: Date, due: Due, defaultTimeZone: TimeZone = TimeZone.getDefault()): Due? {
    val nextDate = when (rep.mode) {
        // The base is whichever is later in epoch milliseconds: the completion time or midnight of
        // the old due date. That midnight uses the zone's raw offset without daylight saving, so
        // finishing before the due date keeps the due date as the base.
        RepeatMode.OnCompletion.value -> maxOf(
                completionDate.time,
                due.date.atStartOfDay().toEpochSecond(ZoneOffset.ofTotalSeconds(defaultTimeZone.rawOffset / 1000)) * 1000
        )
        else -> {
            return null
        }
    }

    return try {
        val rule = RecurrenceRule(rep.rule)
        // When count equals the repeats already made, the series ends; the throw is caught below and
        // yields null.
        if (rule.count == rep.count.toInt()) {
            throw ArrayIndexOutOfBoundsException("Repeat count exceeded")
        }

        val iterator = rule.iterator(nextDate, defaultTimeZone)
        // Skips every instance before the start of the day after the base, so the next due date is
        // never on the base day itself.
        iterator.fastForward(DateTime(defaultTimeZone, nextDate).startOfDay().addDuration(Duration(1, 1, 0)))
        val next = iterator.nextDateTime()
        // month is zero-based in the recurrence date
        Due(next.year, next.month + 1, next.dayOfMonth, TimeZone.getDefault())
    } catch (e: InvalidRecurrenceRuleException) {
        null
    } catch (e: ArrayIndexOutOfBoundsException) {
        null
    }
}

fun Action.repeat(createIdentifier: () -> String, timeZone: TimeZone = TimeZone.getDefault()): Action? {
    val completed = this.completed
    val completionDate = this.completionDate
    val due = this.due
    val rep = this.repeats.firstOrNull()
    val externalId = this.remindersExternalId

    if (!completed || completionDate == null || due == null || rep == null) {
        return null
    }

    val repeatDueDate = repeatDueDate(rep, completionDate, due, timeZone) ?: return null

    // newIdentifier is made first so the new repeat and each copied reminder can point back to it.
    // createIdentifier is called again for the repeat and once per reminder.
    val newIdentifier = createIdentifier()

    // Raising count lets the next call end the series once it equals the rule's COUNT.
    val newRep = rep.copy(
            identifierUntyped = createIdentifier(),
            actionIdentifier = newIdentifier,
            count = rep.count + 1
    )

    val repeatIdSet = setOf(newRep)
    // Each identifier map marks every child in the matching set with true, so each map and its set
    // hold the same entries.
    val repeatIdMap = repeatIdSet
            .associate { it.identifierUntyped to true }

    // Reminders are carried over with new identifiers and linked to the new action, while the
    // external reminders id is kept unchanged.
    val newReminders = this.reminders
            .asSequence()
            .map { rem ->
                rem.copy(
                        identifierUntyped = createIdentifier(),
                        actionIdentifier = newIdentifier
                )
            }
            .toSet()

    val remindersMap = newReminders
            .associate { it.identifierUntyped to true }

    return this.copy(
            identifierUntyped = newIdentifier,
            completed = false,
            completionDate = null,
            due = repeatDueDate,
            remindersExternalId = externalId,
            repeatIdentifiers = repeatIdMap,
            reminderIdentifiers = remindersMap,
            reminders = newReminders,
            repeats = repeatIdSet
    )
}

// Copies under the names this file gives the fields.
private fun Rep.copy(identifierUntyped: Any?, actionIdentifier: Any?, count: Long) =
        copy(identifierUntyped = identifierUntyped, actionUntyped = actionIdentifier, countUntyped = count)

private fun Rem.copy(identifierUntyped: Any?, actionIdentifier: Any?) = copy(identifierUntyped = identifierUntyped, actionUntyped = actionIdentifier)

private fun Action.copy(identifierUntyped: Any?, completed: Boolean, completionDate: Any?, due: Due, remindersExternalId: Any?, repeatIdentifiers: Any?,
                        reminderIdentifiers: Any?, reminders: Set<Rem>, repeats: Set<Rep>) =
        copy(identifierUntyped = identifierUntyped, completedUntyped = completed, completionDateUntyped = completionDate, dueUntyped = due,
                remindersExternalId = remindersExternalId, repsUntyped = repeatIdentifiers, remsUntyped = reminderIdentifiers, reminders = reminders, repeats = repeats)

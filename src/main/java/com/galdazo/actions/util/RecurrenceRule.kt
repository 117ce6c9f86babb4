/*
 * Parses a repeat rule once and exposes its frequency, interval, count, end and weekdays, with
 * defaults when parsing failed.
 */
package com.galdazo.actions.util

import org.dmfs.rfc5545.Weekday
import org.dmfs.rfc5545.recur.Freq
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDateTime
import org.dmfs.rfc5545.recur.RecurrenceRule as Rule

/**
 * A repeat's RRULE string read through lib-recur. A blank or unreadable rule never repeats.
 */
class RecurrenceRule(rule: String) {

    enum class Frequency { Daily, Weekly, Monthly, Yearly }

    private val parsed: Rule? = try {
        Rule(rule)
    } catch (e: InvalidRecurrenceRuleException) {
        // Only InvalidRecurrenceRuleException is caught; after it, isNever is true and the getters
        // return their defaults.
        null
    }

    val isNever: Boolean get() = parsed == null

    val frequency: Frequency
        get() = when (parsed?.freq) {
            Freq.WEEKLY -> Frequency.Weekly
            Freq.MONTHLY -> Frequency.Monthly
            Freq.YEARLY -> Frequency.Yearly
            else -> Frequency.Daily
        }

    val interval: Int get() = parsed?.interval ?: 1

    val count: Int? get() = parsed?.count

    // lib-recur months are 0-based.
    val until: LocalDateTime?
        get() = parsed?.until?.let { LocalDateTime.of(it.year, it.month + 1, it.dayOfMonth, it.hours, it.minutes) }

    // BYDAY entries without a position ("MO") are weekdays; one with a position ("2TU") is the Nth weekday of the month.
    val days: List<DayOfWeek> get() = parsed?.byDayPart.orEmpty().filter { it.pos == 0 }.map { it.weekday.toDayOfWeek() }

    /**
     * Only the first positioned entry counts, and its position keeps its sign, so "-1FR" gives
     * (FRIDAY, -1).
     */
    val dayPosition: Pair<DayOfWeek, Int>?
        get() = parsed?.byDayPart.orEmpty().firstOrNull { it.pos != 0 }?.let { it.weekday.toDayOfWeek() to it.pos }

    fun hasDays() = days.isNotEmpty()

    fun hasDayPosition() = dayPosition != null

    /**
     * DayOfWeek runs from 1 for Monday to 7 for Sunday: ordinal 0 gives (0+6)%7+1 = 7, and ordinal
     * 1 gives 1.
     */
    private fun Weekday.toDayOfWeek(): DayOfWeek = DayOfWeek.of((ordinal + 6) % 7 + 1)
}

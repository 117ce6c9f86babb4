/*
 * Supplies shared helpers for models: lenient conversion of raw database values to Boolean, Double
 * and Long with defaults, the rule that places an item's display index between its neighbours, and
 * the section a due date falls into on a seven-day schedule.
 */
@file:JvmName("ModelKt")

package com.galdazo.actions.model

import com.galdazo.actions.util.clampLong
import com.galdazo.actions.util.halve
import org.threeten.bp.LocalDate
import org.threeten.bp.temporal.ChronoUnit

internal const val unixEpochYear = 1970

internal const val epochMaxYear = 3000

internal const val tenThousand = 10000

internal const val oneThousand = 1000

internal const val oneHundred = 100

internal const val ten = 10

internal const val maxNumberMonth = 12

internal const val maxNumberDay = 31

/**
 * With no neighbour above, the index goes Int.MAX_VALUE below the one underneath, or is 0 when
 * neither exists; with none below, it goes Int.MAX_VALUE above; between two items, their sum is
 * passed to halve.
 */
internal fun calcDisplayIndex(
        displayIndexAbove: Long?,
        displayIndexBelow: Long?
): Long =
        when {
            displayIndexAbove == null ->
                (displayIndexBelow ?: Int.MAX_VALUE.toLong()) - Int.MAX_VALUE
            displayIndexBelow == null ->
                displayIndexAbove + Int.MAX_VALUE
            else ->
                (displayIndexAbove + displayIndexBelow).halve()
        }

internal fun anyToBoolean(any: Any?, default: Boolean = false): Boolean =
        (any as? Boolean?) ?: (anyToLong(any) > 0L) ?: default

/**
 * A Double or Float is widened as is and a Long or Int is converted; anything else yields the
 * default with its fraction dropped, because it passes through Long.
 */
internal fun anyToDouble(any: Any?, default: Double = 0.0): Double =
        (any as? Double?) ?: (any as? Float?)?.toDouble() ?: anyToLong(any, default.toLong()).toDouble() ?: default

/**
 * Only Long and Int convert; a Double, String or null gives the default.
 */
internal fun anyToLong(any: Any?, default: Long = 0L): Long =
        (any as? Long?) ?: (any as? Int?)?.toLong() ?: default

internal fun Any?.anyToLong(): Long = anyToLong(this)

internal fun Any?.anyToBoolean(): Boolean = anyToBoolean(this)

internal fun Any?.anyToDouble(): Double = anyToDouble(this)

internal const val SCHEDULE_DAYS = 7L

internal fun scheduleSectionIndex(startDate: LocalDate, dueDate: LocalDate?): Long {
    if (dueDate == null) {
        return 0L // UNDATED
    }

    // Counts whole days from startDate to dueDate, negative when the due date has passed, then
    // hands them to clampLong with bounds 0 and SCHEDULE_DAYS.
    val days = ChronoUnit.DAYS.between(startDate, dueDate)
    return clampLong(days, 0L, SCHEDULE_DAYS)
}

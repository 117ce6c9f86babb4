/*
 * Turns a Calendar into a Due and moves Calendars to day and week boundaries. Every helper except
 * createDue changes the Calendar it is given in place and returns that same instance.
 */
package com.galdazo.actions.util

import com.galdazo.actions.model.Due
import java.util.Calendar

fun createDue(calendar: Calendar, isOtherFormat: Boolean = false, isOtherFlag: Boolean = false): Due {
    val year = calendar[Calendar.YEAR]
    val month = calendar[Calendar.MONTH] + 1 // Calendar months are zero-based
    val day = calendar[Calendar.DAY_OF_MONTH]
    val timezone = calendar.timeZone
    return Due(year, month, day, timezone, isOtherFormat, isOtherFlag)
}

fun nextWeek(due: Calendar): Calendar {
    startOfNextWeek(due)
    due.add(Calendar.DAY_OF_YEAR, 7)
    return due
}

/**
 * Truncates, moves seven days on, then goes back to that week's first day, which follows the
 * Calendar's firstDayOfWeek. nextWeek adds seven more days, and previousWeek subtracts one.
 */
fun startOfNextWeek(due: Calendar) = due.truncateToDay().apply {
    add(Calendar.DAY_OF_YEAR, 7)
    set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
}

fun Calendar.truncateToDay() = apply {
    val year = this[Calendar.YEAR]
    val month = this[Calendar.MONTH]
    val day = this[Calendar.DAY_OF_MONTH]
    // The time becomes 00:00:01, not midnight.
    clear()
    set(year, month, day, 0, 0, 1)
}

fun previousWeek(due: Calendar) = startOfNextWeek(due).apply { add(Calendar.DAY_OF_YEAR, -1) }

fun startOfDay(due: Calendar) = due.truncateToDay()

fun nextDay(due: Calendar) = due.truncateToDay().apply { add(Calendar.DAY_OF_YEAR, 1) }

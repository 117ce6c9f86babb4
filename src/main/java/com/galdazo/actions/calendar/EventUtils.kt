package com.galdazo.actions.calendar

import org.threeten.bp.LocalDate as f_2
import org.threeten.bp.ZoneId as q

fun isAllDay(event: ActionRowItem): Boolean = event.allDayFlag == 1

fun withAllDayFlag(event: ActionRowItem, date: f_2, isAllDay: Int): ActionRowItem {
    return event.copy(date = date, multiEnd = true, allDayFlag = isAllDay)
}

/**
 * The calendar provider stores all-day events at UTC midnight, so only UTC shows their correct
 * date.
 */
fun resolveZone(event: ActionRowItem, fallbackZone: q = q.systemDefault()): q {
    return when {
        isAllDay(event) -> q.of("UTC")
        else -> fallbackZone
    }
}

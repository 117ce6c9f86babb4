/*
 * Small helpers on ActionRowItem: reading the all-day flag, making per-day copies of split events,
 * and choosing UTC as the zone for all-day events.
 */
package com.galdazo.actions.calendar

import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

fun isAllDay(event: ActionRowItem): Boolean = event.allDayFlag == 1

fun withAllDayFlag(event: ActionRowItem, date: LocalDate, isAllDay: Int): ActionRowItem {
    return event.copy(date = date, multiEnd = true, allDayFlag = isAllDay)
}

fun resolveZone(event: ActionRowItem, fallbackZone: ZoneId = ZoneId.systemDefault()): ZoneId {
    return when {
        isAllDay(event) -> ZoneId.of("UTC")
        else -> fallbackZone
    }
}

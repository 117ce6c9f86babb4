package com.galdazo.actions.calendar

import org.threeten.bp.Instant as e_2
import org.threeten.bp.format.DateTimeFormatter as c_2
import org.threeten.bp.ZoneId as q
import org.threeten.bp.ZonedDateTime as t

fun Long.formatTime(zone: q = q.systemDefault()): String {
    // "h:mm a" gives 12-hour time without a leading zero, e.g. "9:05 PM".
    return toZonedDateTime(zone).toLocalDateTime().format(c_2.ofPattern("h:mm a"))
}

fun Long.startOfDay(zone: q): t {
    return e_2.ofEpochMilli(this).atZone(zone).toLocalDate().atStartOfDay(zone)
}

fun Long.toZonedDateTime(zone: q): t = e_2.ofEpochMilli(this).atZone(zone)

fun t.toEpochMillis(): Long = toInstant().toEpochMilli()

package com.galdazo.actions.calendar

import org.threeten.bp.e_2
import org.threeten.bp.format.c_2
import org.threeten.bp.q
import org.threeten.bp.t

fun Long.formatTime(zone: q = q.l()): String {
    // "h:mm a" gives 12-hour time without a leading zero, e.g. "9:05 PM".
    return toZonedDateTime(zone).q().a(c_2.a("h:mm a"))
}

fun Long.startOfDay(zone: q): t {
    return e_2.d(this).a(zone).o().a(zone)
}

fun Long.toZonedDateTime(zone: q): t = e_2.d(this).a(zone)

fun t.toEpochMillis(): Long = n().l()

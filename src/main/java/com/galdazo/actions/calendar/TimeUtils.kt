/*
 * Epoch-millisecond helpers on threeten types: formatting a clock time, finding the start of a day
 * in a zone, and converting back to millis.
 */
package com.galdazo.actions.calendar

import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

fun Long.formatTime(zone: ZoneId = ZoneId.systemDefault()): String {
    // 12-hour clock with an AM/PM marker, so 21:05 becomes 9:05 PM.
    return toZonedDateTime(zone).toLocalDateTime().format(DateTimeFormatter.ofPattern("h:mm a"))
}

fun Long.startOfDay(zone: ZoneId): ZonedDateTime {
    return Instant.ofEpochMilli(this).atZone(zone).toLocalDate().atStartOfDay(zone)
}

fun Long.toZonedDateTime(zone: ZoneId): ZonedDateTime = Instant.ofEpochMilli(this).atZone(zone)

fun ZonedDateTime.toEpochMillis(): Long = toInstant().toEpochMilli()

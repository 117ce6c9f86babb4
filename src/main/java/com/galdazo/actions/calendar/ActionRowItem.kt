/*
 * Holds one calendar event instance for a schedule row. It is read from a cursor in the column
 * order of CalendarEvents.projection, and its day boundaries are computed in the zone from
 * resolveZone. fromCursor sets date to the start day.
 */
package com.galdazo.actions.calendar

import android.database.Cursor
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate

/**
 * One calendar event instance as a schedule row; [date] is the day the row shows.
 */
data class ActionRowItem(
    val itemId: String = "",
    val eventId: Long = 0L,
    val calendarId: Int = 0,
    val title: String? = null,
    val startMillis: Long = 0L,
    val endMillis: Long = 0L,
    val allDayFlag: Int = 0,
    val color: Int? = null,
    val date: LocalDate? = null,
    val multiEnd: Boolean? = null,
    val theme: String = ""
) {
    /**
     * Both dates use resolveZone(this). For endDate, maxOf keeps a zero-length or inverted event
     * on its start day.
     */
    val startDate: LocalDate get() = Instant.ofEpochMilli(startMillis).atZone(resolveZone(this)).toLocalDate()

    // The end is exclusive, so an event ending at midnight ends on the day before.
    val endDate: LocalDate get() = Instant.ofEpochMilli(maxOf(startMillis, endMillis - 1)).atZone(resolveZone(this)).toLocalDate()

    /**
     * Column 7 is not read. multiEnd and theme keep their defaults, and date starts as the event's
     * start day.
     */
    companion object {
        // Columns in the order of CalendarEvents.projection.
        fun fromCursor(cursor: Cursor): ActionRowItem = ActionRowItem(
            itemId = CalendarEvents.labelEventId(cursor.getInt(0)),
            eventId = cursor.getLong(1),
            calendarId = cursor.getInt(2),
            title = cursor.getString(3),
            startMillis = cursor.getLong(4),
            endMillis = cursor.getLong(5),
            allDayFlag = cursor.getInt(6),
            color = if (cursor.isNull(8)) null else cursor.getInt(8)
        ).let { it.copy(date = it.startDate) }
    }
}

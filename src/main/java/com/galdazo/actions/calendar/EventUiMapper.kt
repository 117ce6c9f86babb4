/*
 * Turns the filtered ActionRowItem list into list rows, each paired with an index that orders by
 * days from today and then by a minute-based time key. The time label and the time key read the
 * same flags. A non-zero allDayFlag means all-day. A multiEnd item that is not all-day is the last
 * day of a split event, and it is shown and sorted by its end time.
 */
package com.galdazo.actions.calendar

import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.IndexedListItem
import com.galdazo.actions.ui.list.ListEvent
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemIndex
import com.galdazo.actions.ui.list.ListItemType
import com.galdazo.actions.util.clampLong
import com.galdazo.actions.util.getAppContext
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import java.util.Calendar

/**
 * Each row's index comes from daySortKey and timeSortKey, and its theme is the event's own.
 */
fun toEventItems(events: List<ActionRowItem>): List<IndexedListItem> {
    return events.toEventItemsWithSortKeys(daySortKey(), timeSortKey())
}

fun eventTimeLabel(event: ActionRowItem): String {
    // The order of the checks matters: split middle days carry allDayFlag 1, so they read as
    // all-day even though multiEnd is set.
    return when {
        event.allDayFlag.isNonZero() -> getAppContext().getString(R.string.events_all_day)
        event.multiEnd == true && !isAllDay(event) -> event.endMillis!!.formatTime()
        else -> event.startMillis!!.formatTime()
    }
}

private fun List<ActionRowItem>.toEventItemsWithSortKeys(
    primarySortKey: (ActionRowItem) -> Long,
    secondarySortKey: (ActionRowItem) -> Long
): List<IndexedListItem> {
    return map { event ->
        IndexedListItem(
            toEventRowIndex(event, primarySortKey, secondarySortKey),
            event.toEventItem(event.theme)
        )
    }
}

fun ActionRowItem.toEventItem(defaultTheme: String): ListItem {
    return ListItem(
        id = itemId,
        type = ListItemType.EVENT,
        title = title ?: "Untitled",
        subtitle = eventTimeLabel(this),
        defaultTheme = defaultTheme,
        event = ListEvent(
            eventId,
            color,
            startMillis,
            endMillis,
            multiEnd ?: false && !isAllDay(this)
        )
    )
}

private fun toEventRowIndex(
    event: ActionRowItem,
    primarySortKey: (ActionRowItem) -> Long,
    secondarySortKey: (ActionRowItem) -> Long,
): ListItemIndex {
    return ListItemIndex(primarySortKey(event), ListItemType.EVENT, secondarySortKey(event))
}

// Days from today to the event's date, limited to 0..7
private fun daySortKey(): (ActionRowItem) -> Long = { event ->
    val date = event.date
    val today = LocalDate.now(ZoneId.systemDefault()).atStartOfDay().atZone(ZoneId.systemDefault()).toLocalDate()
    clampLong(ChronoUnit.DAYS.between(today, date), 0L, 7L)
}

// Multi-end events sort by their end minute, all-day events at 1440, the rest at 1440 + start minute
private fun timeSortKey(): (ActionRowItem) -> Long = { event ->
    val multiEnd = event.multiEnd ?: false
    var key = 1440L
    if (multiEnd && !isAllDay(event)) {
        // Example: an end at 10:15 gives 615 and a start at 9:30 gives 2010, so event endings sort
        // before all-day rows, which sort before timed starts.
        key = minutesOfDay(event.endMillis!!)
    } else if (!event.allDayFlag.isNonZero()) {
        key = 1440L + minutesOfDay(event.startMillis!!)
    }
    key
}

private fun minutesOfDay(millis: Long): Long {
    // Uses the device's default time zone, which is also formatTime's default.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = millis
    return (calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60).toLong()
}

package com.galdazo.actions.calendar

import android.Manifest
import android.content.Context
import com.galdazo.actions.account.form.permission.CalendarMenu
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.todayOnceAndStream
import com.vanniktech.rxpermission.c_2
import org.threeten.bp.ZoneId
import org.threeten.bp.f_2
import org.threeten.bp.temporal.ChronoUnit

/**
 * The flag passed on is false whenever READ_CALENDAR is not granted, even if the setting allows
 * events.
 */
fun loadEvents(context: Context): f.b.f_2<List<ActionRowItem>> =
    CalendarMenu
        .showEventsOnceAndStream(context)
        .e { showEvents: Boolean ->
            showEvents && c_2.a(getAppContext()).a(Manifest.permission.READ_CALENDAR)
        }
        .c(f.b.z.i_2 { showEvents: Boolean ->
            if (showEvents) {
                // Instances are queried again for every date todayOnceAndStream yields, so the
                // list follows a change of day.
                val localDates = todayOnceAndStream()
                val zoneDates =
                    localDates.c(f.b.z.i_2 { localDate ->
                        CalendarEvents.queryInstances(context.contentResolver, localDate)
                    })
                val calendars = CalendarMenu.observeShownCalendars(context)
                val filtered = f.b.f0.b_2.a(zoneDates, calendars)
                    .e(weekdayFilter())
                    .e(upcomingEventsFilter())
                    .e(expandMultiDay())
                filtered
            } else {
                f.b.f_2.f(emptyList())
            }
        })

// Keeps events starting today or later, plus all-day events that do not span several days
private fun filterEventsForToday(events: List<ActionRowItem>, zoneId: ZoneId = ZoneId.systemDefault()): List<ActionRowItem> {
    val filteredEvents = mutableListOf<ActionRowItem>()
    for (zoneEvent in events) {
        val today = f_2.b(zoneId).a(zoneId).o()
        val isAllDay = zoneEvent.isAllDay()
        val isAllDayMultiDay = if (isAllDay) {
            // All-day instances are stored at UTC midnight, so their day bounds are taken in UTC
            // rather than the device zone.
            val zoneId0 = ZoneId.of("UTC")
            org.threeten.bp.d_2.a(
                zoneEvent.startMillis.startOfDay(zoneId0),
                zoneEvent.endMillis.startOfDay(zoneId0).a(1L)
            ).i() >= 1L
        } else {
            false
        }
        // An event with no startDate never counts as starting from today.
        val startsFromToday = zoneEvent.startDate?.let { it >= today } == true
        val shouldKeep = startsFromToday || (isAllDay && !isAllDayMultiDay)
        if (shouldKeep)
            filteredEvents += zoneEvent
    }
    return filteredEvents
}

fun dayRangeMapper(): (ActionRowItem) -> Triple<ActionRowItem, Pair<f_2, Long>, Pair<Boolean, Boolean>> =
    createDayRangeMapper()

// Should this event be used as an upcoming event?
fun isUpcoming(calendarEvent: ActionRowItem): Boolean =
    isWithinUpcomingWeek(calendarEvent)

// Multi-day events count when they overlap the upcoming week, other events when they start within it
private fun isWithinUpcomingWeek(calendarEvent: ActionRowItem): Boolean {
    val startDate = calendarEvent.startDate
    val endDate = calendarEvent.endDate
    val today = f_2.b(ZoneId.systemDefault()).n().a(ZoneId.systemDefault()).o()
    val eventLength = ChronoUnit.DAYS.between(startDate, endDate)
    if (eventLength > 0) {
        val upcomingEnd = f_2.b(ZoneId.systemDefault()).n().a(6).a(ZoneId.systemDefault()).o()
        val daysLeft = ChronoUnit.DAYS.between(startDate, upcomingEnd)
        // Despite its name, daysSinceStart counts from today to the end date, and a negative value
        // means the event has already ended.
        val daysSinceStart = ChronoUnit.DAYS.between(today, endDate)
        return daysLeft >= 0 && daysSinceStart >= 0
    } else {
        val daysToStart = ChronoUnit.DAYS.between(today, startDate)
        // For example, a start three days after today gives 3 and is kept, while seven days after
        // gives 7 and is dropped.
        return daysToStart >= 0 && daysToStart <= 6
    }
}

fun multiDayFilter(): (ActionRowItem) -> Boolean =
    createMultiDayFilter()

fun weekdayFilter(): (Pair<List<ActionRowItem>, IntArray>) -> List<ActionRowItem> =
    createWeekdayFilter()

// Splits multi-day events into one item per day in the upcoming range and appends them
// to the events kept by filterEventsForToday
fun expandMultiDay(): (List<ActionRowItem>) -> List<ActionRowItem> = { events: List<ActionRowItem> ->
    val transformer = multiDayFilter()
    val predicate = transformer
    val multiDayEvents = events
        .filter(predicate)
        .map(dayRangeMapper())
        .fold(emptyList<ActionRowItem>()) { result, (event, ranges, bounds) ->
            val (start, length) = ranges
            val (startToday, endThisWeek) = bounds
            // An event starting today or later already passes filterEventsForToday, so index 0 is
            // skipped to avoid a second copy of its first day.
            val firstDate = if (startToday) 1L else 0L
            val newEvents = (firstDate..length).map { i ->
                val addDay = start.c(i)
                val endDay =
                    if (i == length && endThisWeek && !event.isAllDay()) 0 else 1
                event.withAllDayFlag(addDay, endDay)
            }
            result + newEvents
        }
    val singleDayEvents = filterEventsForToday(events)
    singleDayEvents + multiDayEvents
}

fun upcomingEventsFilter(): (List<ActionRowItem>) -> List<ActionRowItem> = { events: List<ActionRowItem> ->
    events.filter { isUpcoming(it) }.toList()
}

/**
 * Both dates are required here, and a null one throws. The length is capped at 6, so one event
 * yields at most seven day items.
 */
private fun createDayRangeMapper(): (ActionRowItem) -> Triple<ActionRowItem, Pair<f_2, Long>, Pair<Boolean, Boolean>> = { event: ActionRowItem ->
    val eventStartDate = event.startDate!!
    val eventEndDate = event.endDate!!
    val startOfDay = f_2.b(ZoneId.systemDefault()).n().a(ZoneId.systemDefault()).o()
    val startOfLastDay = f_2.b(ZoneId.systemDefault())
        .a(ZoneId.systemDefault())
        .b(6)
        .o()
    val upcomingDateStart = if (eventStartDate < startOfDay) startOfDay else eventStartDate
    val upcomingDateEnd = if (startOfLastDay < eventEndDate) startOfLastDay else eventEndDate
    val startIsToday = startOfDay.compareTo(eventStartDate) <= 0
    val endInRange = eventEndDate <= startOfLastDay
    val lengthOfEvent = ChronoUnit.DAYS.between(upcomingDateStart, upcomingDateEnd).coerceAtMost(6)
    Triple(event, upcomingDateStart to lengthOfEvent, startIsToday to endInRange)
}

private fun createWeekdayFilter(): (Pair<List<ActionRowItem>, IntArray>) -> List<ActionRowItem> = fun(pair: Pair<List<ActionRowItem>, IntArray>): List<ActionRowItem> {
    return pair.let { pair1 ->
        pair1.first.filter { event ->
            val dayOfWeek = event.dayOfWeek
            // An empty weekday array drops every event.
            pair1.second.contains(dayOfWeek)
        }
    }
}

/**
 * An event counts as multi-day only when its start and end dates differ.
 */
private fun createMultiDayFilter(): (ActionRowItem) -> Boolean = { calendarEvent: ActionRowItem ->
    calendarEvent.startDate != calendarEvent.endDate
}

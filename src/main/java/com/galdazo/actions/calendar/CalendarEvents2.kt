package com.galdazo.actions.calendar

import android.Manifest
import android.content.Context
import com.galdazo.actions.account.form.permission.observeShowEvents
import com.galdazo.actions.account.form.permission.observeShownCalendars
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.observeDateChanges
import com.vanniktech.rxpermission.RealRxPermission as c_2
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Flowables
import org.threeten.bp.ZoneId
import org.threeten.bp.LocalDate as f_2
import org.threeten.bp.temporal.ChronoUnit

/**
 * The flag passed on is false whenever READ_CALENDAR is not granted, even if the setting allows
 * events.
 */
fun loadEvents(context: Context): Flowable<List<ActionRowItem>> =
    observeShowEvents(context)
        .map { showEvents: Boolean ->
            showEvents && c_2.getInstance(getAppContext()).isGranted(Manifest.permission.READ_CALENDAR)
        }
        .flatMap(Function { showEvents: Boolean ->
            if (showEvents) {
                // Instances are queried again for every date observeDateChanges yields, so the
                // list follows a change of day.
                val localDates = observeDateChanges()
                val zoneDates =
                    localDates.flatMap(Function { localDate ->
                        CalendarEvents.queryInstances(context.contentResolver, localDate)
                    })
                val calendars = observeShownCalendars(context)
                val filtered = Flowables.combineLatest(zoneDates, calendars)
                    .map(weekdayFilter())
                    .map(upcomingEventsFilter())
                    .map(expandMultiDay())
                filtered
            } else {
                Flowable.just(emptyList())
            }
        })

// Keeps events starting today or later, plus all-day events that do not span several days
private fun filterEventsForToday(events: List<ActionRowItem>, zoneId: ZoneId = ZoneId.systemDefault()): List<ActionRowItem> {
    val filteredEvents = mutableListOf<ActionRowItem>()
    for (zoneEvent in events) {
        val today = f_2.now(zoneId).atStartOfDay(zoneId).toLocalDate()
        val isAllDay = zoneEvent.isAllDay()
        val isAllDayMultiDay = if (isAllDay) {
            // All-day instances are stored at UTC midnight, so their day bounds are taken in UTC
            // rather than the device zone.
            val zoneId0 = ZoneId.of("UTC")
            org.threeten.bp.Duration.between(
                zoneEvent.startMillis.startOfDay(zoneId0),
                zoneEvent.endMillis.startOfDay(zoneId0).minusDays(1L)
            ).toDays() >= 1L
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
    val today = f_2.now(ZoneId.systemDefault()).atStartOfDay().atZone(ZoneId.systemDefault()).toLocalDate()
    val eventLength = ChronoUnit.DAYS.between(startDate, endDate)
    if (eventLength > 0) {
        val upcomingEnd = f_2.now(ZoneId.systemDefault()).atStartOfDay().plusDays(6).atZone(ZoneId.systemDefault()).toLocalDate()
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
                val addDay = start.plusDays(i)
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
    val startOfDay = f_2.now(ZoneId.systemDefault()).atStartOfDay().atZone(ZoneId.systemDefault()).toLocalDate()
    val startOfLastDay = f_2.now(ZoneId.systemDefault())
        .atStartOfDay(ZoneId.systemDefault())
        .plusDays(6)
        .toLocalDate()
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
            // Keeps the events of the calendars chosen in settings; an empty array drops every event.
            pair1.second.contains(event.calendarId)
        }
    }
}

/**
 * An event counts as multi-day only when its start and end dates differ.
 */
private fun createMultiDayFilter(): (ActionRowItem) -> Boolean = { calendarEvent: ActionRowItem ->
    calendarEvent.startDate != calendarEvent.endDate
}

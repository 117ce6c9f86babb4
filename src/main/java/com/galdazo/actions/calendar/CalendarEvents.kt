/*
 * Builds a live stream of the calendar event instances in the week starting today and shapes it
 * into the rows the app shows. A ContentObserver on the instances table runs a fresh cursor query
 * on each provider change. Each query becomes a Flowable that reads the cursor one row at a time
 * and then closes it, and each of those Flowables is collected into one list. loadEvents only
 * turns this on when the show-events setting is on and the calendar permission is granted. It
 * queries again when the date changes, joins the result with the chosen calendars, keeps the
 * upcoming week and splits multi-day events into one row per day.
 */
package com.galdazo.actions.calendar

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.provider.CalendarContract
import com.galdazo.actions.account.form.permission.observeShowEvents
import com.galdazo.actions.account.form.permission.observeShownCalendars
import com.galdazo.actions.util.ZoneLocalDate
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.observeDateChanges
import com.vanniktech.rxpermission.RealRxPermission
import io.reactivex.BackpressureStrategy
import io.reactivex.Emitter
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit

object CalendarEvents {
    private fun buildEventIdLabel(id: Int): String {
        return "EventId_${id}"
    }

    /**
     * Uses the same EventId_ prefix as buildEventIdLabel, so labelEventId(3) gives "EventId_3".
     */
    fun labelEventId(pos: Int): String {
        return buildEventIdLabel(pos)
    }

    /**
     * Columns read from each instance row; the cursors handed to ActionRowItem.fromCursor are
     * queried with this projection.
     */
    val projection: Array<out String> = arrayOf(
        CalendarContract.Instances._ID,
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.CALENDAR_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.ALL_DAY,
        CalendarContract.Instances.EVENT_TIMEZONE,
        CalendarContract.Instances.CALENDAR_COLOR
    )

    /**
     * Subscribing on the main thread means the Handler created in InstancesOnSubscribe gets the
     * main looper, while rows are read on the io scheduler. LATEST keeps only the newest pending
     * query when the consumer lags. concatMap turns each query into one list, in order. Any error
     * ends the stream with one empty list.
     */
    fun queryInstances(
        contentResolver: ContentResolver,
        zoneDate: ZoneLocalDate
    ): Flowable<List<ActionRowItem>> {
        val uris = arrayOf(CalendarContract.Instances.CONTENT_URI)
        return Flowable.create(
            InstancesOnSubscribe<Flowable<ActionRowItem>>(
                contentResolver,
                uris,
                false,
                zoneDate
            ), BackpressureStrategy.LATEST
        ).subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
            .concatMap(EventListMapper)
            .onErrorReturn(EmptyListOnError)
    }

    /**
     * Emits one query Flowable right away on subscribe and another for each change the observer
     * reports; both emits cast to T, so T must be Flowable<ActionRowItem>, as queryInstances uses
     * it.
     */
    class InstancesOnSubscribe<T : Any>(
        private val resolver: ContentResolver,
        private val uris: Array<Uri>,
        private val notifyForDescendants: Boolean,
        private val zoneDate: ZoneLocalDate
    ) : FlowableOnSubscribe<T> {
        /**
         * Each change, whatever its uri, re-runs the query over the same window, which comes from
         * the zoneDate fixed at construction.
         */
        inner class InstanceChangeObserver(
            private val emitter: FlowableEmitter<T>,
            handler: Handler?
        ) : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Query window: start of the day through 6 days, 23:59:59 later
                val end = zoneDate.date.atStartOfDay(zoneDate.zone).plusDays(6).plusHours(23).plusMinutes(59).plusSeconds(59).toInstant().toEpochMilli()
                val start = zoneDate.date.atStartOfDay(zoneDate.zone).toInstant().toEpochMilli()
                val callable = ObserverInstancesQuery(resolver, start, end)
                // Flowable.generate opens the cursor only when the emitted Flowable is subscribed,
                // calls the advancer once per requested item, and passes the cursor to
                // CursorCloser on completion or cancellation.
                val flowable = Flowable.generate(
                    callable,
                    ObserverCursorAdvancer(), CursorCloser
                )
                emitter.onNext(flowable as T)
            }
        }

        override fun subscribe(emitter: FlowableEmitter<T>) {
            // Handler() binds to the calling thread's looper, which queryInstances makes the main
            // thread.
            val instanceChangeObserver = InstanceChangeObserver(emitter, Handler())
            // The same observer is registered for every uri, so the single unregister below
            // removes it from all of them.
            for (uri in uris) {
                resolver.registerContentObserver(uri, notifyForDescendants, instanceChangeObserver)
            }
            // When the zone's offset does not change during the week, end is start plus
            // 604,799,000 ms (6 days, 23 h, 59 min, 59 s).
            val end = zoneDate.date.atStartOfDay(zoneDate.zone).plusDays(6).plusHours(23).plusMinutes(59).plusSeconds(59).toInstant().toEpochMilli()
            val start = zoneDate.date.atStartOfDay(zoneDate.zone).toInstant().toEpochMilli()
            val callable = SubscribeInstancesQuery(resolver, start, end)
            val flowable: Flowable<ActionRowItem> = Flowable.generate(
                callable,
                SubscribeCursorAdvancer(),
                CursorCloser
            )
            // The first query is emitted without waiting for a provider change, so a list arrives
            // as soon as the stream is subscribed.
            emitter.onNext(flowable as T)
            // Disposing the stream unregisters the observer, so no further queries are made.
            emitter.setCancellable(Cancellable {
                resolver.unregisterContentObserver(instanceChangeObserver)
            })
        }
    }

    /**
     * Moves one row per call: it emits the row as an ActionRowItem, or completes once the cursor
     * is past its last row, and it returns the same cursor as the next state.
     */
    class ObserverCursorAdvancer :
        BiFunction<Cursor, Emitter<ActionRowItem>, Cursor> {
        override fun apply(cursor: Cursor, emitter: Emitter<ActionRowItem>): Cursor {
            if (cursor.moveToNext()) {
                emitter.onNext(ActionRowItem.fromCursor(cursor))
            } else {
                emitter.onComplete()
            }
            return cursor
        }
    }

    /**
     * Queries instances in the time range through the provider's instances/when/begin/end path,
     * earliest start first; it runs when the generated Flowable is subscribed.
     */
    class ObserverInstancesQuery(
        private val resolver: ContentResolver,
        private val startMillis: Long,
        private val endMillis: Long
    ) : Callable<Cursor> {
        override fun call(): Cursor {
            return resolver.query(
                Uri.parse("content://com.android.calendar/instances/when/$startMillis/$endMillis"),
                projection,
                null,
                null,
                "dtstart ASC"
            )
        }
    }

    /**
     * Same row-by-row stepping as ObserverCursorAdvancer, used for the query made on subscribe.
     */
    class SubscribeCursorAdvancer :
        BiFunction<Cursor, Emitter<ActionRowItem>, Cursor> {
        override fun apply(cursor: Cursor, emitter: Emitter<ActionRowItem>): Cursor {
            if (cursor.moveToNext()) {
                emitter.onNext(ActionRowItem.fromCursor(cursor))
            } else {
                emitter.onComplete()
            }
            return cursor
        }
    }

    /**
     * Same query as ObserverInstancesQuery, used for the Flowable emitted on subscribe.
     */
    class SubscribeInstancesQuery(
        private val resolver: ContentResolver,
        private val startMillis: Long,
        private val endMillis: Long
    ) : Callable<Cursor> {
        override fun call(): Cursor {
            return resolver.query(
                Uri.parse("content://com.android.calendar/instances/when/$startMillis/$endMillis"),
                projection,
                null,
                null,
                "dtstart ASC"
            )
        }
    }

    /**
     * Logs the failure and replaces it with an empty list, so subscribers see no events instead of
     * an error; the stream ends after that item.
     */
    object EmptyListOnError :
        Function<Throwable, List<ActionRowItem>> {
        override fun apply(t: Throwable): List<ActionRowItem> {
            t.printStackTrace()
            return emptyList()
        }
    }

    /**
     * Collects one query's rows into a single list once its cursor is exhausted; with concatMap, a
     * later query starts only after the earlier one finishes.
     */
    object EventListMapper :
        Function<Flowable<ActionRowItem>, Flowable<List<ActionRowItem>>> {
        override fun apply(eventFlowable: Flowable<ActionRowItem>): Flowable<List<ActionRowItem>> {
            return eventFlowable.toList().toFlowable()
        }
    }

    /**
     * Disposer for Flowable.generate; it receives the last cursor state and tolerates null.
     */
    object CursorCloser : Consumer<Cursor?> {
        override fun accept(cursor: Cursor?) {
            cursor?.close()
        }
    }
}

/**
 * The permission is checked only when the show-events setting emits, and an empty list is emitted
 * whenever events are hidden or READ_CALENDAR is not granted.
 */
fun loadEvents(context: Context): Flowable<List<ActionRowItem>> =
    observeShowEvents(context)
        .map { showEvents: Boolean ->
            showEvents && RealRxPermission.getInstance(getAppContext()).isGranted(Manifest.permission.READ_CALENDAR)
        }
        .flatMap(Function { showEvents: Boolean ->
            if (showEvents) {
                // Instances are queried again for every date observeDateChanges yields, so the
                // list follows a change of day.
                val localDates = observeDateChanges()
                val events =
                    localDates.flatMap(Function { localDate ->
                        CalendarEvents.queryInstances(context.contentResolver, localDate)
                    })
                val calendars = observeShownCalendars(context)
                // combineLatest pairs the newest event list with the newest chosen calendar ids,
                // so a settings change filters again without a new query. The result is then cut
                // to the shown calendars and to the upcoming week, and its multi-day events are
                // split into day rows.
                val filtered = Flowables.combineLatest(events, calendars)
                    .map(shownCalendarsFilter())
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
        // today is read again for each event, so a list processed across midnight can use two
        // different dates.
        val today = LocalDate.now(zoneId).atStartOfDay(zoneId).toLocalDate()
        val isAllDay = isAllDay(zoneEvent)
        val isAllDayMultiDay = if (isAllDay) {
            val utc = ZoneId.of("UTC")
            // The end's UTC day is moved back one before measuring. Start at day D 00:00 UTC with
            // end at D+1 00:00 UTC gives 0 days (single day); an end at D+2 gives 1 day
            // (multi-day).
            org.threeten.bp.Duration.between(
                zoneEvent.startMillis.startOfDay(utc),
                zoneEvent.endMillis.startOfDay(utc).minusDays(1L)
            ).toDays() >= 1L
        } else {
            false
        }
        // A null startDate counts as not starting from today.
        val startsFromToday = zoneEvent.startDate?.let { it >= today } == true
        val shouldKeep = startsFromToday || (isAllDay && !isAllDayMultiDay)
        if (shouldKeep)
            filteredEvents += zoneEvent
    }
    return filteredEvents
}

fun dayRangeMapper(): (ActionRowItem) -> Triple<ActionRowItem, Pair<LocalDate, Long>, Pair<Boolean, Boolean>> =
    createDayRangeMapper()

// Should this event be used as an upcoming event?
fun isUpcoming(calendarEvent: ActionRowItem): Boolean =
    isWithinUpcomingWeek(calendarEvent)

// Multi-day events count when they overlap the upcoming week, other events when they start within it
private fun isWithinUpcomingWeek(calendarEvent: ActionRowItem): Boolean {
    val startDate = calendarEvent.startDate
    val endDate = calendarEvent.endDate
    val today = LocalDate.now(ZoneId.systemDefault()).atStartOfDay().atZone(ZoneId.systemDefault()).toLocalDate()
    val eventLength = ChronoUnit.DAYS.between(startDate, endDate)
    // Example: an event from two days ago to tomorrow has length 3, daysLeft 8 and daysToEnd 1, so
    // it counts.
    if (eventLength > 0) {
        val upcomingEnd = LocalDate.now(ZoneId.systemDefault()).atStartOfDay().plusDays(6).atZone(ZoneId.systemDefault()).toLocalDate()
        val daysLeft = ChronoUnit.DAYS.between(startDate, upcomingEnd)
        // A negative daysToEnd means the event has already ended.
        val daysToEnd = ChronoUnit.DAYS.between(today, endDate)
        return daysLeft >= 0 && daysToEnd >= 0
    } else {
        // Single-day events count from today through today+6; today+7 gives 7 and is dropped.
        val daysToStart = ChronoUnit.DAYS.between(today, startDate)
        return daysToStart >= 0 && daysToStart <= 6
    }
}

fun multiDayFilter(): (ActionRowItem) -> Boolean =
    createMultiDayFilter()

fun shownCalendarsFilter(): (Pair<List<ActionRowItem>, IntArray>) -> List<ActionRowItem> =
    createShownCalendarsFilter()

// Splits multi-day events into one item per day in the upcoming range and appends them
// to the events kept by filterEventsForToday
fun expandMultiDay(): (List<ActionRowItem>) -> List<ActionRowItem> = { events: List<ActionRowItem> ->
    val multiDayEvents = events
        .filter(multiDayFilter())
        .map(dayRangeMapper())
        .fold(emptyList<ActionRowItem>()) { result, (event, ranges, bounds) ->
            val (start, length) = ranges
            // firstIndex is 1 when the event starts today or later, because filterEventsForToday
            // already keeps the original item for that first day; otherwise index 0 is today, the
            // clipped start.
            val (startsFromToday, endThisWeek) = bounds
            val firstIndex = if (startsFromToday) 1L else 0L
            // Example: a timed event from yesterday 20:00 to today+2 10:00 maps to start today,
            // length 2, startsFromToday false and endInRange true. That gives rows for today and
            // today+1 with flag 1 and a row for today+2 with flag 0. filterEventsForToday drops
            // the original because it started before today.
            val newEvents = (firstIndex..length).map { i ->
                val addDay = start.plusDays(i)
                // Every day gets allDayFlag 1 except the last day of a timed event that ends in
                // range, which gets 0 so its row shows the end time.
                val endDay =
                    if (i == length && endThisWeek && !isAllDay(event)) 0 else 1
                withAllDayFlag(event, addDay, endDay)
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
 * Clips the event's days to today..today+6. Returns the clipped start with the number of following
 * days (at most 6), plus whether the event starts today or later and whether it ends by the last
 * day. Both dates must be non-null or !! throws.
 */
private fun createDayRangeMapper(): (ActionRowItem) -> Triple<ActionRowItem, Pair<LocalDate, Long>, Pair<Boolean, Boolean>> = { event: ActionRowItem ->
    val eventStartDate = event.startDate!!
    val eventEndDate = event.endDate!!
    val startOfDay = LocalDate.now(ZoneId.systemDefault()).atStartOfDay().atZone(ZoneId.systemDefault()).toLocalDate()
    val startOfLastDay = LocalDate.now(ZoneId.systemDefault())
        .atStartOfDay(ZoneId.systemDefault())
        .plusDays(6)
        .toLocalDate()
    val upcomingDateStart = if (eventStartDate < startOfDay) startOfDay else eventStartDate
    val upcomingDateEnd = if (startOfLastDay < eventEndDate) startOfLastDay else eventEndDate
    val startsFromToday = startOfDay.compareTo(eventStartDate) <= 0
    val endInRange = eventEndDate <= startOfLastDay
    val lengthOfEvent = ChronoUnit.DAYS.between(upcomingDateStart, upcomingDateEnd).coerceAtMost(6)
    Triple(event, upcomingDateStart to lengthOfEvent, startsFromToday to endInRange)
}

private fun createShownCalendarsFilter(): (Pair<List<ActionRowItem>, IntArray>) -> List<ActionRowItem> = fun(pair: Pair<List<ActionRowItem>, IntArray>): List<ActionRowItem> {
    return pair.let { pair1 ->
        pair1.first.filter { event ->
            // Keeps the events of the calendars chosen in settings; an empty array drops every event.
            pair1.second.contains(event.calendarId)
        }
    }
}

/**
 * Multi-day only means the start and end dates differ, so a few-hour event that crosses midnight
 * also counts.
 */
private fun createMultiDayFilter(): (ActionRowItem) -> Boolean = { calendarEvent: ActionRowItem ->
    calendarEvent.startDate != calendarEvent.endDate
}

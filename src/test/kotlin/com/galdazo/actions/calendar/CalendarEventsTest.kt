package com.galdazo.actions.calendar

import android.Manifest
import android.content.ContentValues
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Instances
import calendarprovider.CalendarProviderStandIn
import com.galdazo.actions.account.form.permission.ChangeType
import com.galdazo.actions.account.form.permission.setCalendarShown
import com.galdazo.actions.account.form.permission.showEventsItem
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.list.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset

/** Calendar events on the schedule, from the device calendar stand-in. */
@RunWith(RobolectricTestRunner::class)
class CalendarEventsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()
    /**
     * Local wall-clock hours become epoch milliseconds in the device's zone, as timed events are
     * stored.
     */
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * All-day events are stored at UTC midnights, so their bounds are built in UTC and not in the
     * local zone.
     */
    private fun utcDay(date: LocalDate) = date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

    private fun event(id: Long, calendar: Int, title: String, begin: Long, end: Long, allDay: Int = 0) =
            context.contentResolver.insert(Instances.CONTENT_URI, ContentValues().apply {
                put("_id", id); put(Instances.EVENT_ID, id); put(Instances.CALENDAR_ID, calendar); put(Instances.TITLE, title)
                put(Instances.BEGIN, begin); put(Instances.END, end); put(Instances.ALL_DAY, allDay)
            })

    @Test
    fun scheduleShowsTheWeeksEventsOfTheChosenCalendarsWithTimeOrAllDay() {
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, AUTHORITY)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR)
        ThemePreferences.getPreferences(context).edit().putInt(showEventsItem.id, 1).apply()
        // Only calendar 1 is chosen, so the Gym event in calendar 2 must not appear.
        setCalendarShown(1, ChangeType.Add, context)
        event(1, 1, "Meeting", at(today, 10), at(today, 11))
        // Spans day+1 to day+4 with an exclusive end, so it should cover days 1, 2 and 3.
        event(2, 1, "Trip", utcDay(today.plusDays(1)), utcDay(today.plusDays(4)), allDay = 1)
        event(3, 2, "Gym", at(today, 18), at(today, 19))

        var rows: List<ActionRowItem> = emptyList()
        val d = loadEvents(context).subscribe { rows = it }
        // Emissions arrive asynchronously, and 4 rows are expected in total: Meeting plus three
        // days of Trip.
        waitFor { rows.size >= 4 }
        d.dispose()

        // A timed event is labelled by its start time.
        assertEquals(listOf("Meeting" to "10:00 AM"), rows.filter { it.title == "Meeting" }.map { it.title to eventTimeLabel(it) })
        assertEquals((1L..3L).map { today.plusDays(it) }, rows.filter { it.title == "Trip" }.map { it.date }.sortedBy { it })
        assertEquals(setOf("All day"), rows.filter { it.title == "Trip" }.map(::eventTimeLabel).toSet())
        assertEquals(4, rows.size)
    }

    @Test
    fun anEventPastMidnightShowsOnTheNextDayUntilItsEndTime() {
        // Runs 22:00 to 02:00 the next day, with its date set to the day it starts.
        val late = ActionRowItem(itemId = "e", eventId = 1, title = "Party", startMillis = at(today, 22), endMillis = at(today.plusDays(1), 2))
                .let { it.copy(date = it.startDate) }
        // expandMultiDay() returns a function, which is applied to the row list.
        val days = expandMultiDay()(listOf(late))
        assertEquals(listOf(today, today.plusDays(1)), days.map { it.date })
        // The first day shows the start time, and the following day shows the end time.
        assertEquals(listOf("10:00 PM", "2:00 AM"), days.map(::eventTimeLabel))
    }
}

package com.galdazo.actions.ui.details.reminders

import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderTimeRulesTest {

    @Test
    fun clockTextParsesToMinutesOfTheDay() {
        assertEquals(0, "12:00".parseTime("AM"))
        assertEquals(545, "9:05".parseTime("AM"))
        assertEquals(735, "12:15".parseTime("PM"))
        assertEquals(930, "3:30".parseTime("PM"))
    }

    @Test
    fun onlyThePeriodStartsNameADayPart() {
        assertEquals(TimeOfDay.MORNING, 480.dayPartOf())
        assertEquals(TimeOfDay.AFTERNOON, 840.dayPartOf())
        assertEquals(TimeOfDay.EVENING, 1200.dayPartOf())
        assertEquals(TimeOfDay.NONE, 545.dayPartOf())
    }

    @Test
    fun storedTimeIsMinutesTimesSixty() {
        assertEquals(9 * 3600, (9 * 60).hoursToMinutes())
        assertEquals(9, 545.minutesToHours())
    }
}

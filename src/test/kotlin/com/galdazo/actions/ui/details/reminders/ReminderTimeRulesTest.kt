/*
 * Unit tests of the reminder time helpers, which are pure functions and need no Android runtime.
 */
package com.galdazo.actions.ui.details.reminders

import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderTimeRulesTest {

    @Test
    fun clockTextParsesToMinutesOfTheDay() {
        assertEquals(0, parseTime("12:00", "AM"))
        // 9:05 AM is 9 x 60 + 5 = 545 and 12:15 PM is 12 x 60 + 15 = 735, while 12:00 AM is 0.
        assertEquals(545, parseTime("9:05", "AM"))
        assertEquals(735, parseTime("12:15", "PM"))
        assertEquals(930, parseTime("3:30", "PM"))
    }

    @Test
    fun onlyThePeriodStartsNameADayPart() {
        assertEquals(TimeOfDay.MORNING, dayPartOf(480))
        assertEquals(TimeOfDay.AFTERNOON, dayPartOf(840))
        assertEquals(TimeOfDay.EVENING, dayPartOf(1200))
        assertEquals(TimeOfDay.NONE, dayPartOf(545))
    }

    @Test
    fun storedTimeIsMinutesTimesSixty() {
        // hoursToMinutes(540) gives 32400, and minutesToHours(545) truncates to 9.
        assertEquals(9 * 3600, hoursToMinutes(9 * 60))
        assertEquals(9, minutesToHours(545))
    }
}

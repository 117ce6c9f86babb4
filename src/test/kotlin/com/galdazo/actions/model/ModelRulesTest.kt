/*
 * Plain JUnit tests of pure model functions. Actions are built directly from untyped fields, the
 * function under test is called, and the resulting fields are compared. repeat is given an id
 * generator, so the new occurrence's identifier is predictable.
 */
package com.galdazo.actions.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.util.TimeZone

/** The rules the data jobs rest on: next occurrence, display index, Due sections, Diff. */
class ModelRulesTest {

    /**
     * Taken from the system clock, so the due dates below move with the day the tests run.
     */
    private val today = LocalDate.now()
    /**
     * A counter giving each generated identifier its own suffix: n0, n1 and so on.
     */
    private var ids = 0
    /**
     * A completed action "a", due today and completed now (epoch seconds as a Double). It has one
     * repeat with the given rule, count and mode, and one reminder pointing at "a".
     */
    private fun done(rule: String, count: Long = 0L, mode: Long = RepeatMode.OnCompletion.value) = Action(
            identifierUntyped = "a", completedUntyped = true, completionDateUntyped = System.currentTimeMillis() / 1000.0,
            dueUntyped = Due(today, TimeZone.getDefault()),
            repeats = setOf(Rep(identifierUntyped = "p", ruleUntyped = rule, countUntyped = count, modeUntyped = mode)),
            reminders = setOf(Rem(identifierUntyped = "r", actionUntyped = "a", timeUntyped = 32400L)))

    @Test
    fun aCompletedRepeatingActionRepeatsOnItsNextDateUntilTheSeriesEnds() {
        // A weekly rule moves the due date one week past today. The new action is uncompleted with
        // no completion date. The repeat count goes from 0 to 1, and the repeat and reminder are
        // re-pointed to the new identifier.
        val next = done("FREQ=WEEKLY").repeat({ "n${ids++}" })!!
        assertEquals(today.plusWeeks(1), next.due!!.date)
        assertFalse(next.completed)
        assertNull(next.completionDate)
        assertEquals(1L, next.repeats.single().count)
        assertEquals(next.identifier, next.reminders.single().action)
        assertEquals(next.identifier, next.repeats.single().action)

        // A series with COUNT=2 that has already repeated twice yields no next action.
        assertNull(done("FREQ=DAILY;COUNT=2", count = 2L).repeat({ "x" }))
        // A ByTime repeat does not create a next action when completed.
        assertNull(done("FREQ=DAILY", mode = RepeatMode.ByTime.value).repeat({ "x" }))
    }

    @Test
    fun theNextOccurrenceIsTheFirstChosenDayAfterTheCompletionDay() {
        val tuesday = LocalDate.of(2020, 12, 15)
        // Due and completed at 10:00 on a Tuesday. Of Monday and Thursday, the first chosen day
        // after that is Thursday, two days later.
        val completed = done("FREQ=WEEKLY;BYDAY=MO,TH").copy(dueUntyped = Due(tuesday, TimeZone.getDefault()),
                completionDateUntyped = tuesday.atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond().toDouble())
        assertEquals(LocalDate.of(2020, 12, 17), completed.repeat({ "n${ids++}" })!!.due!!.date)
    }

    @Test
    fun displayIndexGoesAfterAboveBeforeBelowOrHalfwayBetween() {
        assertEquals(0L, calcDisplayIndex(null, null))
        // With only a neighbour above, the index goes Int.MAX_VALUE past it. With only one below,
        // it goes Int.MAX_VALUE before it. Between 2 and 6, it is the midpoint 4.
        assertEquals(5L + Int.MAX_VALUE, calcDisplayIndex(5L, null))
        assertEquals(100L - Int.MAX_VALUE, calcDisplayIndex(null, 100L))
        assertEquals(4L, calcDisplayIndex(2L, 6L))
    }

    @Test
    fun dueSectionsAreUndatedOrOverdueTodayThenOneADayUpToLater() {
        // Undated and overdue actions both fall in section 0. An action 3 days ahead is in section
        // 3. Anything past the schedule window is capped at SCHEDULE_DAYS.
        assertEquals(0L, scheduleSectionIndex(today, null))
        assertEquals(0L, scheduleSectionIndex(today, today.minusDays(3)))
        assertEquals(3L, scheduleSectionIndex(today, today.plusDays(3)))
        assertEquals(SCHEDULE_DAYS, scheduleSectionIndex(today, today.plusDays(40)))
    }

    @Test
    fun diffGivesTheStoredNamesOfChangedFieldsOnly() {
        val before = Action(identifierUntyped = "a", titleUntyped = "Old", reminders = setOf(Rem(identifierUntyped = "r")))
        // The patch uses the stored field names. The reminder change is not part of it.
        assertEquals(mapOf("title" to "New", "hidden" to true), diff(before, before.copy(titleUntyped = "New", hiddenUntyped = true, reminders = emptySet())))
        // Across sets, "b" counts as an addition. "a" counts as a modification whose patch holds
        // only the title.
        val patch = diff(setOf(before), setOf(before.copy(titleUntyped = "New"), Action(identifierUntyped = "b")))
        assertEquals(setOf("b"), patch.additions.map { it.identifier }.toSet())
        assertEquals(mapOf("title" to "New"), patch.modifications.single().patch)
    }
}

/*
 * Checks the pure rules behind the action details sheet with plain JUnit and no Android runner. It
 * checks how a recurrence rule string is read into frequency, interval, weekdays, end date and
 * count. It checks how RepeatSummaryMapper gives each repeat section only its own part of that
 * rule. It also checks how a due value maps back to a schedule option, and when the "No list"
 * entry is offered.
 */
package com.galdazo.actions.actiondetails

import com.galdazo.actions.actiondetails.DetailSchedulePresenter.RepeatViewHolderType.EndsAfterNumberViewHolderType
import com.galdazo.actions.actiondetails.DetailSchedulePresenter.RepeatViewHolderType.EndsOnADateViewHolderType
import com.galdazo.actions.actiondetails.DetailSchedulePresenter.RepeatViewHolderType.IntervalViewHolderType
import com.galdazo.actions.actiondetails.ScheduleDialog.ScheduleOption
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Due
import com.galdazo.actions.model.Rep
import com.galdazo.actions.util.RecurrenceRule
import com.galdazo.actions.util.RecurrenceRule.Frequency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDateTime
import java.util.TimeZone

class DetailsRulesTest {

    @Test
    fun recurrenceRuleReadsWeekdaysAndEndDate() {
        // Holds two BYDAY weekdays and an UNTIL given as a bare date, which the assertions below
        // expect to read as midnight of that day.
        val rule = RecurrenceRule("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR;UNTIL=20250131")
        assertEquals(Frequency.Weekly, rule.frequency)
        assertEquals(2, rule.interval)
        assertEquals(listOf(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), rule.days)
        assertEquals(LocalDateTime.of(2025, 1, 31, 0, 0), rule.until)
        assertNull(rule.count)
        // Plain weekday codes give a weekday list, so no day position is set.
        assertFalse(rule.hasDayPosition())
    }

    @Test
    fun recurrenceRuleReadsNthWeekdayAndCount() {
        // "2SU" carries a number before the day code, so it is read as a day position (the second
        // Sunday) instead of a weekday list.
        val rule = RecurrenceRule("FREQ=MONTHLY;BYDAY=2SU;COUNT=5")
        assertEquals(Frequency.Monthly, rule.frequency)
        // No INTERVAL part is given, and the rule still reports 1.
        assertEquals(1, rule.interval)
        assertEquals(DayOfWeek.SUNDAY to 2, rule.dayPosition)
        assertFalse(rule.hasDays())
        assertEquals(5, rule.count)
    }

    @Test
    fun blankOrBrokenRuleNeverRepeats() {
        // Only a FREQ part makes a rule repeat: an INTERVAL on its own still counts as never.
        assertTrue(RecurrenceRule("").isNever)
        assertTrue(RecurrenceRule("INTERVAL=2").isNever)
        assertFalse(RecurrenceRule("FREQ=YEARLY").isNever)
    }

    @Test
    fun repeatSummaryGivesEachSectionItsPartOfTheRule() {
        // One rule feeds all three sections below, and each mapper keeps only its own keys.
        val action = Action(repeats = setOf(Rep(ruleUntyped = "FREQ=DAILY;INTERVAL=3;COUNT=4")))
        assertEquals(mapOf("Interval" to 3, "Frequency" to Frequency.Daily), RepeatSummaryMapper(IntervalViewHolderType).apply(action))
        assertEquals(mapOf("Ends After" to 4), RepeatSummaryMapper(EndsAfterNumberViewHolderType).apply(action))
        // The rule has no UNTIL, so the date key is present with a null value rather than left
        // out.
        assertEquals(mapOf("Ends On Date" to null), RepeatSummaryMapper(EndsOnADateViewHolderType).apply(action))
        // An action with no repeats yields a summary that NonEmptyFilter drops, so no section is
        // shown for it.
        assertFalse(NonEmptyFilter.test(RepeatSummaryMapper(IntervalViewHolderType).apply(Action())))
    }

    @Test
    fun presetDuesResolveToTheirOptionAndLaterNeedsItsFlag() {
        assertEquals(ScheduleOption.UNSCHEDULED, ScheduleOption.resolveOption(null))
        assertEquals(ScheduleOption.TODAY, ScheduleOption.resolveOption(ScheduleOption.TODAY.getDueForOption()))
        assertEquals(ScheduleOption.TOMORROW, ScheduleOption.resolveOption(ScheduleOption.TOMORROW.getDueForOption()))
        // The due built for LATER is rebuilt below from only its date and time zone.
        val later = ScheduleOption.LATER.getDueForOption()!!
        assertEquals(ScheduleOption.LATER, ScheduleOption.resolveOption(later))
        // The rebuilt Due keeps only date and time zone and drops whatever else LATER's own due
        // carries, so the same moment resolves to CUSTOM and not to LATER.
        assertEquals(ScheduleOption.CUSTOM, ScheduleOption.resolveOption(Due(later.date, TimeZone.getTimeZone(later.timezone))))
    }

    @Test
    fun noListIsOfferedOnlyForADatedAction() {
        // A REMOVE-typed row stands for the "No list" choice.
        val remove = DetailListItem("remove", "No list", 0, 0, 0, DetailItemType.REMOVE)
        assertTrue(isRemovableEntry(Action(), remove))
        // Once the action has a due date, the same row is no longer offered.
        assertFalse(isRemovableEntry(Action(dueUntyped = ScheduleOption.TODAY.getDueForOption()), remove))
    }
}

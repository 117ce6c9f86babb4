/*
 * Checks the list rules without inflating views: the schedule and logbook section builders, the
 * completion week mapper, the diff callback, the move and reschedule helpers and the swipe
 * resolver. Items are built around a fixed day, so the weekday headings come out the same on every
 * run, and rows() flattens indexed items into the order the adapter shows them. The reschedule and
 * reorder calls take a writer lambda, so what would be saved is captured and compared instead of
 * persisted.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Actions
import com.galdazo.actions.model.Due
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionLeft
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionNone
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionResolver
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionRight
import com.galdazo.actions.util.ZoneLocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.util.Date
import java.util.TimeZone

/** The rules the list pages rest on: sections, ordering, diffing, moves and swipe outcomes. */
@RunWith(RobolectricTestRunner::class)
class ListRulesTest {

    /**
     * A fixed day, so which weekday headings follow Tomorrow never depends on when the test runs.
     */
    private val today = LocalDate.of(2026, 12, 15)
    private val zone = ZoneId.systemDefault()

    /**
     * Identifier and title both embed the due date, so each expected row names its own day.
     */
    private fun due(date: LocalDate) = Action(identifierUntyped = "a$date", titleUntyped = "Due $date",
            dueUntyped = Due(date, TimeZone.getDefault()))

    private fun actions(vararg list: Action) = Actions(ZoneLocalDate(zone, today), list.toList(), "White")

    /**
     * Sorts by section, then by index type, which puts a section's heading before its actions,
     * then by position within the section.
     */
    private fun rows(items: List<IndexedListItem>) = items.sortedWith(compareBy({ it.index.sectionIndex },
            { it.index.type }, { it.index.itemIndex })).map { it.item.title }

    @Test
    fun scheduleHasTodayTomorrowWeekdaysAndLaterWithEachActionInItsDay() {
        // One action is due tomorrow, one thirty days ahead and one overdue by two days.
        val all = actions(due(today.plusDays(1)), due(today.plusDays(30)), due(today.minusDays(2)))
        val shown = rows(createScheduleItems(all) + scheduleItems(all))

        // The overdue action shows under Today, days two to six ahead get weekday headings even
        // with no actions, and the far-off action falls under Later.
        assertEquals(listOf("Schedule", "Today", "Due 2026-12-13", "Tomorrow", "Due 2026-12-16", "Thursday",
                "Friday", "Saturday", "Sunday", "Monday", "Later", "Due 2027-01-14"), shown)
        val heading = createScheduleItems(all).first { it.item.title == "Thursday" }.item
        // A weekday heading carries its own date, two days ahead for Thursday, and shows its day
        // and month as the subtitle.
        assertEquals(today.plusDays(2), heading.sectionDate)
        assertEquals("17 December", heading.subtitle)
    }

    @Test
    fun logbookGroupsCompletedActionsByWeekAndShowsOnlyWeeksWithActions() {
        // Completion is one hour after the start of that day, in epoch seconds, so it stays inside
        // that day in the test's zone.
        fun done(daysAgo: Long) = Action(identifierUntyped = "d$daysAgo", titleUntyped = "Done $daysAgo",
                completedUntyped = true,
                completionDateUntyped = today.minusDays(daysAgo).atStartOfDay(zone).toEpochSecond() + 3600)
        val all = actions(done(40), done(0), done(1))
        val shown = rows(createLogbookItems(all) + logbookItems(all))

        // Today's and yesterday's actions share This Week, the one from forty days ago goes under
        // Earlier, and weeks with no actions get no heading.
        assertEquals(listOf("Logbook", "This Week", "Done 0", "Done 1", "Earlier", "Done 40"), shown)
        // Completed eight days ago maps to week bucket 1; a completed action with no completion
        // date maps to 2.
        assertEquals(1L, completionWeekMapper(all)(done(8)))
        assertEquals(2L, completionWeekMapper(all)(Action(completedUntyped = true)))
    }

    @Test
    fun diffMatchesRowsByIdAndRedrawsOnlyChangedContent() {
        val before = listOf(ListItem("a", ListItemType.ACTION_UNCOMPLETED, "Call"), ListItem("b", ListItemType.ACTION_UNCOMPLETED, "Buy"))
        val after = listOf(ListItem("b", ListItemType.ACTION_UNCOMPLETED, "Buy"), ListItem("a", ListItemType.ACTION_UNCOMPLETED, "Call Ann"))
        val callback = ListDiffCallback(before, after)

        // Items match by id whatever their positions: old row 0 and new row 1 are both a.
        assertTrue(callback.areItemsTheSame(0, 1))
        // The same id with a changed title counts as changed content, so only that row is redrawn.
        assertFalse(callback.areContentsTheSame(0, 1))
        assertTrue(callback.areContentsTheSame(1, 0))
        assertFalse(callback.areItemsTheSame(0, 0))
    }

    @Test
    fun aMoveSwapsNeighboursAndLightsTheSectionItLandsIn() {
        val items = listOf("title" to ListItemType.TITLE, "today" to ListItemType.SECTION_HEADING,
                "x" to ListItemType.ACTION_UNCOMPLETED, "tomorrow" to ListItemType.SECTION_HEADING,
                "y" to ListItemType.ACTION_UNCOMPLETED).map { ListItem(it.first, it.second, it.first) }

        val moved = moveItems(items, 2, 3)
        // Moving from 2 to 3 swaps the action with the Tomorrow heading below it.
        assertEquals(listOf("title", "today", "tomorrow", "x", "y"), moved.map { it.id })
        // At its new position 3 the action sits under the heading now at 2, which turns active,
        // while the Today heading at 1 turns off.
        assertEquals(setOf(SectionActiveState(2, true), SectionActiveState(1, false)), moved.sectionActiveStates(3).toSet())
    }

    @Test
    fun droppingAnActionUnderAnotherDayMovesItsDateThereBetweenItsNeighbours() {
        val tomorrow = today.plusDays(1)
        val moving = due(today).copy(scheduleDisplayIndexUntyped = 10L)
        val items = listOf(ListItem("today", ListItemType.SECTION_HEADING, "Today", sectionDate = today),
                ListItem("tomorrow", ListItemType.SECTION_HEADING, "Tomorrow", sectionDate = tomorrow),
                ListItem("m", ListItemType.ACTION_UNCOMPLETED, "m", action = moving),
                ListItem("n", ListItemType.ACTION_UNCOMPLETED, "n", action = due(tomorrow).copy(scheduleDisplayIndexUntyped = 40L)))
        var written: Action? = null

        // The items are given as they stand after the drop: m at position 2 lies under Tomorrow,
        // with n below it.
        val saved = rescheduleWith(MoveEvent(1, 2, items)) { _, new -> written = new }

        assertEquals(tomorrow, saved!!.due!!.date)
        // With only a heading above, m is placed below n: 40 minus Int.MAX_VALUE.
        assertEquals(40L - Int.MAX_VALUE, saved.scheduleDisplayIndex)
        // The writer receives the same action that is returned.
        assertEquals(saved, written)
    }

    @Test
    fun reorderingInAListPlacesTheDisplacedActionBetweenItsOpenNeighbours() {
        fun row(id: String, index: Long, completed: Boolean = false) = ListItem(id,
                if (completed) ListItemType.ACTION_COMPLETED else ListItemType.ACTION_UNCOMPLETED, id,
                action = Action(identifierUntyped = id, displayIndexUntyped = index, completedUntyped = completed))
        // Each drag step re-indexes the row it displaced, so the shown order holds.
        val down = reorderAction(MoveEvent(1, 2, listOf(row("x", 0), row("a", 10), row("moved", 5), row("b", 20)))) { _, _ -> }!!
        // Moving down from 1 to 2 displaces a, now at 1 between x (0) and moved (5), so its index
        // becomes (0 + 5) / 2 = 2.
        assertEquals("a", down.identifier)
        assertEquals(2L, down.displayIndex)
        val up = reorderAction(MoveEvent(2, 1, listOf(row("a", 10), row("moved", 50), row("b", 20), row("done", 5, true)))) { _, _ -> }!!
        assertEquals("b", up.identifier)
        // Moving up from 2 to 1 displaces b, now at 2; below it is only a completed row, which is
        // skipped, so b goes Int.MAX_VALUE past moved's 50.
        assertEquals(50L + Int.MAX_VALUE, up.displayIndex)
    }

    @Test
    fun theCompleteSideCompletesAndTheOtherReschedulesOpenActionsAndDeletesDoneOnes() {
        val open = ListItem("o", ListItemType.ACTION_UNCOMPLETED, "o")
        val done = ListItem("d", ListItemType.ACTION_COMPLETED, "d")

        // A drag of 5 resolves to no side and one of -100 to the left; with the last argument true
        // the same drag resolves to the right.
        assertEquals(SwipeActionNone, SwipeActionResolver.resolve(5f, 24f, 300f, false))
        assertEquals(SwipeActionLeft, SwipeActionResolver.resolve(-100f, 24f, 300f, false))
        assertEquals(SwipeActionRight, SwipeActionResolver.resolve(-100f, 24f, 300f, true))
        // The left side toggles completion for open and done rows alike.
        assertEquals(SwipeAction.COMPLETE, ActionListAdapter.swipeOutcome(open, SwipeActionLeft))
        assertEquals(SwipeAction.COMPLETE, ActionListAdapter.swipeOutcome(done, SwipeActionLeft))
        // The right side reschedules an open action but deletes a done one.
        assertEquals(SwipeAction.RESCHEDULE, ActionListAdapter.swipeOutcome(open, SwipeActionRight))
        assertEquals(SwipeAction.DELETE, ActionListAdapter.swipeOutcome(done, SwipeActionRight))
        // A heading gets no swipe outcome.
        assertEquals(SwipeAction.NONE, ActionListAdapter.swipeOutcome(ListItem("h", ListItemType.SECTION_HEADING, "h"), SwipeActionLeft))
    }
}

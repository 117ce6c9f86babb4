/*
 * Drives the schedule and logbook pages end to end under Robolectric. Each test signs in a fresh
 * anonymous user, creates actions through the app's own create and complete paths, inflates a page
 * with hostPage, then polls the stored actions and the laid-out rows with waitFor until the
 * asynchronous stores catch up. Swipes and drags call the list's own ItemTouchHelper callback, and
 * taps use performClick on row views, so the page's listeners and the stored actions are checked
 * together. Sections are relative to the real current date, so expectations name relative headings
 * such as Today and Tomorrow.
 */
package com.galdazo.actions.ui.list

import android.app.Activity
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.completeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import java.time.Duration

/** The schedule and logbook pages as the home pager shows them. */
@RunWith(RobolectricTestRunner::class)
class ListPagesTest {

    /**
     * Taken from the real clock, so every expected date is relative to the day the test runs;
     * createAction's default due date is this same day.
     */
    private val today = LocalDate.now()
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Before
    fun signIn() {
        // Runs before every test so each one starts with no stored actions or lists.
        signInFreshUser()
    }

    /**
     * Each call inflates the page into a new activity, so a later call gives a page that loads its
     * rows afresh from the store.
     */
    private fun schedule() = hostPage<ScheduleListCardView>(R.layout.list_card_view_schedule)
    private fun logbook() = hostPage<LogbookListCardView>(R.layout.list_card_view_logbook)
    private val ActionListView.list get() = findViewById<RecyclerView>(R.id.list)

    /**
     * Completes the new action through the sync layer and returns only once the store reports it
     * completed, so a logbook page opened afterwards can find it.
     */
    private fun completed(title: String): String {
        val id = createAction(title).identifier
        completeAction(id, true).subscribe()
        waitFor { storedAction(id)?.completed == true }
        return id
    }

    @Test
    fun scheduleShowsItsTipSectionsAndEachActionUnderItsDay() {
        // Created without a date argument, so it is due today and lands under Today.
        createAction("Buy milk")
        createAction("Plan trip", today.plusDays(1))
        val list = schedule().list
        // Plan trip is created last, so once its row shows, both actions have reached the page.
        list.waitForRow("Plan trip")

        // The page title and its tips row come first, then each day heading followed by its
        // action.
        assertEquals(listOf("Schedule", text(R.string.schedule_tips), "Today", "Buy milk", "Tomorrow", "Plan trip"),
                list.rows().take(6))
        // Later is the final heading and, with nothing far off, has no rows beneath it.
        assertEquals("Later", list.rows().last())
    }

    @Test
    fun logbookShowsCompletedActionsByWeek() {
        completed("Water plants")
        val list = logbook().list
        list.waitForRow("Water plants")

        // An action completed today falls under This Week; the whole list is compared, so no other
        // week headings may appear.
        assertEquals(listOf("Logbook", text(R.string.logbook_tips), "This Week", "Water plants"), list.rows())
    }

    @Test
    fun tappingARowOrADatedHeadingReportsItToTheHost() {
        val id = createAction("Buy milk").identifier
        val page = schedule()
        page.list.waitForRow("Buy milk")
        var tapped: ListItem? = null
        page.onItemClickListener = { _, item -> tapped = item }

        // Action rows report clicks from their inner card view, not from the row itself.
        page.list.holderOf("Buy milk").itemView.findViewById<CardView>(R.id.cardView).performClick()
        assertEquals(id, tapped?.action?.identifier)

        // A heading takes the click on its whole row view, and the reported item carries the
        // heading's date.
        page.list.holderOf("Tomorrow").itemView.performClick()
        assertEquals(ListItemType.SECTION_HEADING, tapped?.type)
        assertEquals(today.plusDays(1), tapped?.sectionDate)
    }

    @Test
    fun swipingToTheCompleteSideCompletesAndAgainUncompletes() {
        val id = createAction("Buy milk").identifier
        val list = schedule().list
        list.waitForRow("Buy milk")

        // A negative dX resolves to the START side, which completes an open action.
        list.swipe(list.holderOf("Buy milk"), -500f)
        waitFor { storedAction(id)?.completed == true }
        // The schedule shows only open actions, so the row leaves once the completed state flows
        // back.
        waitFor { !list.rows().contains("Buy milk") }
        assertFalse(list.rows().contains("Buy milk"))

        val done = logbook().list
        done.waitForRow("Buy milk")
        // The same side on a done action in the logbook undoes the completion.
        done.swipe(done.holderOf("Buy milk"), -500f)
        waitFor { storedAction(id)?.completed == false }
        assertFalse(storedAction(id)!!.completed)
    }

    @Test
    fun swipingADoneActionAwayDeletesItAndUndoBringsItBack() {
        val id = completed("Old task")
        val page = logbook()
        page.list.waitForRow("Old task")

        // A positive dX resolves to END; on a done action that marks it for deletion and shows the
        // undo button rather than removing the record at once.
        page.list.swipe(page.list.holderOf("Old task"), 500f)
        val undo = page.findViewById<View>(R.id.undoButton)
        assertEquals(View.VISIBLE, undo.visibility)
        assertEquals(true, storedAction(id)?.markedForDeletion)

        undo.performClick()
        waitFor { storedAction(id)?.markedForDeletion == false }
        page.list.waitForRow("Old task")
        assertTrue(page.list.rows().contains("Old task"))
    }

    @Test
    fun aDeletionNotUndoneWithinTenSecondsIsFinal() {
        val id = completed("Old task")
        val page = logbook()
        page.list.waitForRow("Old task")

        page.list.swipe(page.list.holderOf("Old task"), 500f)
        waitFor { storedAction(id)?.markedForDeletion == true }
        // Advances the main looper by 11 seconds of virtual time, one past the ten-second window,
        // so the pending deletion runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // Once final, the action is gone from the store, not just marked.
        waitFor { storedAction(id) == null }
        assertNull(storedAction(id))
    }

    @Test
    fun swipingAnOpenActionToTheOtherSideAsksToRescheduleIt() {
        val id = createAction("Buy milk").identifier
        val page = schedule()
        page.list.waitForRow("Buy milk")
        var swiped: ListItem? = null
        // Rescheduling is left to the host: the page only hands over the swiped item, and the
        // action stays open.
        page.onScheduleSwipedListener = { swiped = it }

        page.list.swipe(page.list.holderOf("Buy milk"), 500f)

        assertEquals(id, swiped?.action?.identifier)
        assertFalse(storedAction(id)!!.completed)
    }

    @Test
    fun draggingAnActionUnderTomorrowMovesItToTomorrow() {
        val id = createAction("Buy milk").identifier
        val list = schedule().list
        list.waitForRow("Buy milk")
        val callback = list.touchCallback
        val holder = list.holderOf("Buy milk")

        // Select, move onto the Tomorrow heading's holder, then release, as ItemTouchHelper would
        // during a real drag; the new date is saved after the release.
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_DRAG)
        callback.onMove(list, holder, list.holderOf("Tomorrow"))
        callback.clearView(list, holder)

        waitFor { storedAction(id)?.due?.date == today.plusDays(1) }
        assertEquals(today.plusDays(1), storedAction(id)!!.due!!.date)
        val rows = list.rows()
        // After the save the action sits directly under the Tomorrow heading.
        assertEquals(rows.indexOf("Tomorrow") + 1, rows.indexOf("Buy milk"))
    }

    @Test
    fun tappingACalendarEventOpensItInTheCalendar() {
        val page = schedule()
        val adapter = page.list.adapter as ActionListAdapter

        // Calls the adapter's event listener with event id 42, as a tapped calendar row would.
        adapter.itemEventListener!!.onEventClicked(ListEvent(42))

        val intent = shadowOf(page.context as Activity).nextStartedActivity
        // The intent's data is the Events content URI with the event id appended.
        assertEquals(CalendarContract.Events.CONTENT_URI.buildUpon().appendPath("42").build(), intent.data)
    }

    @Test
    fun hidingTheTipRemovesItForGood() {
        createAction("Buy milk")
        val list = schedule().list
        list.waitForRow("Buy milk")

        // The tips row is hidden by tapping its subtitle view.
        list.holderOf(text(R.string.schedule_tips)).itemView.findViewById<TextView>(R.id.subtitle).performClick()
        waitFor { !list.rows().contains(text(R.string.schedule_tips)) }
        assertFalse(list.rows().contains(text(R.string.schedule_tips)))

        // A fresh schedule page still lacks the tip, so hiding it is stored rather than held by
        // the view.
        val again = schedule().list
        again.waitForRow("Buy milk")
        assertFalse(again.rows().contains(text(R.string.schedule_tips)))
        // The logbook keeps its own tip: hiding one page's tip leaves the other's.
        assertTrue(logbook().list.let { it.waitForRow(text(R.string.logbook_tips)); it.rows() }.contains(text(R.string.logbook_tips)))
    }

    @Test
    fun scrollingTheListReportsHowFarItIsScrolled() {
        createAction("Buy milk")
        val page = schedule()
        page.list.waitForRow("Buy milk")
        var offset = 0
        page.onScrollChanged = { offset = it }

        // A 300 px tall list is shorter than its rows, so scrollBy(0, 120) can move it; rows()
        // would instead lay it out 8000 px tall.
        page.list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        page.list.layout(0, 0, 1080, 300)
        page.list.scrollBy(0, 120)

        assertTrue(offset > 0)
    }
}

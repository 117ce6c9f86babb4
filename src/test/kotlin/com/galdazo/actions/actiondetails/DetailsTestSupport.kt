/*
 * Gives the action details tests a host activity and small drivers for the bottom sheets under
 * Robolectric. DetailsHost records each listener callback as a string in calls, so a test can
 * assert which callbacks fired and in what order. The other helpers open a sheet, find a child
 * sheet by tag, tap views, drag with synthetic touch events, lay out the window or a list at a
 * fixed width, and tap rows, schedule options and calendar days. Every action ends in a waitFor,
 * so the sheet's posted work has a chance to run before the test reads the result.
 */
package com.galdazo.actions.actiondetails

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.await
import com.galdazo.actions.ui.list.waitFor
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.robolectric.Robolectric
import org.threeten.bp.LocalDate

/** Hosts the sheets as MainActivity does and records what they tell their host. */
class DetailsHost : FragmentActivity(), ActionDetailsDialog.ActionDetailsDialogListener, ScheduleDialog.DismissListener,
        ActionReminderDialog.ReminderDialogListener, ListPickerDialog.Listener {
    /**
     * Callbacks are appended in the order they arrive, so a test can compare the whole list.
     */
    val calls = mutableListOf<String>()
    override fun onCompleteToggled(action: Action, completed: Boolean) { calls += "complete $completed" }
    override fun onClose() { calls += "details" }
    override fun onDismissRequested() { calls += "schedule" }
    override fun onReminderDismissed() { calls += "reminder" }
    override fun onDialogDismissed() { calls += "list" }
}

/**
 * setup() drives the activity through create, start and resume, so sheets can be shown on it at
 * once.
 */
internal fun host(): DetailsHost = Robolectric.buildActivity(DetailsHost::class.java).setup().get()

/**
 * Returns the same sheet once its view exists, so a test can read views on it straight away.
 */
internal fun <T : ActionDetailsBottomSheet> DetailsHost.open(sheet: T): T {
    sheet.show(supportFragmentManager, null)
    waitFor { sheet.view != null }
    return sheet
}

/** A sheet another sheet opened, found by its tag. */
internal inline fun <reified T : ActionDetailsBottomSheet> DetailsHost.child(tag: String = T::class.java.simpleName): T {
    // The tag defaults to the sheet class's simple name, so a child opened under that tag is found
    // without naming it.
    waitFor { supportFragmentManager.findFragmentByTag(tag)?.view != null }
    return supportFragmentManager.findFragmentByTag(tag) as T
}

internal fun ActionDetailsBottomSheet.tap(id: Int) {
    requireView().findViewById<View>(id).performClick()
    // The condition already holds, so the call serves only for whatever waitFor does before it
    // tests the condition.
    waitFor { true }
}

/** Touches the view where it is on the screen. */
internal fun View.touch() {
    // Window coordinates match the root view's, so the centre is computed there and the event is
    // sent from the root.
    val at = IntArray(2).also { getLocationInWindow(it) }
    rootView.press(at[0] + width / 2f, at[1] + height / 2f, 0f)
}

/** Pulls a sheet up by its top corner, as a user does to see all of it. */
internal fun View.dragUp(dy: Float) {
    val at = IntArray(2).also { getLocationInWindow(it) }
    // Presses 20 pixels in from the view's top-left corner, which is the sheet's top edge that a
    // user pulls.
    rootView.press(at[0] + 20f, at[1] + 20f, dy)
}

/** A finger down at (x, y) on the window, moved up by dy in steps, then lifted. */
internal fun View.press(x: Float, y: Float, dy: Float) {
    // All events share one down time t, and each move comes 20 ms after the last. For example, dy
    // = 500 moves y up 50 per step, reaching y - 500 on the tenth move, and the finger lifts there
    // at t + 250.
    val t = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    (1..10).forEach { dispatchTouchEvent(MotionEvent.obtain(t, t + it * 20, MotionEvent.ACTION_MOVE, x, y - dy * it / 10, 0)) }
    dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y - dy, 0))
    // The condition never holds, so the call runs until its 500 limit passes and leaves time for
    // any fling or settle animation.
    waitFor(500) { false }
}

internal fun ActionDetailsBottomSheet.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

internal fun ActionDetailsBottomSheet.closeSheet() {
    close()
    // Either flag shows the dismissal has started, because removal can still be pending when
    // close() returns.
    waitFor { isRemoving || !isAdded }
}

/** Lays the whole sheet out, as the window would, and runs its layout listeners. */
internal fun View.layOutWindow() {
    rootView.layOut()
    // Layout alone does not notify global-layout listeners, so they are dispatched here by hand.
    viewTreeObserver.dispatchOnGlobalLayout()
}

private fun View.layOut() {
    // The width is fixed at 1080, and the height may reach 8000, so tall content is measured to
    // its full height instead of being cut at a screen size.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
}

/** The laid-out rows of a list of the sheet. */
internal fun ActionDetailsBottomSheet.rows(listId: Int): List<View> {
    // A RecyclerView only attaches its row views during layout, so the list is laid out before its
    // children are read.
    val list = requireView().findViewById<RecyclerView>(listId)
    list.layOut()
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * A row is titled by its item text or, in weekday rows, by its day button, and null means it has
 * neither.
 */
internal fun View.rowText() = (findViewById<TextView>(R.id.itemTextView) ?: findViewById<TextView>(R.id.weekdayButton))?.text?.toString()

/** Taps the row (or day button) titled text, once the list shows it. */
internal fun ActionDetailsBottomSheet.tapRow(listId: Int, text: String) {
    waitFor { rows(listId).any { it.rowText() == text } }
    // Clicks the day button inside the row when there is one, since that button and not the row
    // takes the click.
    rows(listId).first { it.rowText() == text }.let { it.findViewById<View>(R.id.weekdayButton) ?: it }.performClick()
    waitFor { true }
}

internal fun ScheduleDialog.tapOption(label: String) {
    val list = requireView().findViewById<ListView>(R.id.scheduleListView)
    list.layOut()
    // The adapter position also serves as the child index, which holds while the list, laid out
    // from its first item, shows every option.
    val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ScheduleDialog.ScheduleOption).getLabel() == label }
    list.performItemClick(list.getChildAt(position), position, position.toLong())
    waitFor { true }
}

/** Taps a day of the calendar sheet, as a user does. */
internal fun ActionDetailsBottomSheet.tapDay(date: LocalDate) {
    val calendar = requireView().findViewById<MaterialCalendarView>(R.id.calendarView)
    // onDateClicked is private, so it is reached by reflection to take the same path as a user's
    // tap.
    MaterialCalendarView::class.java.getDeclaredMethod("onDateClicked", CalendarDay::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(calendar, CalendarDay.from(date.year, date.monthValue - 1, date.dayOfMonth), true)
    waitFor { true }
}

/**
 * Blocks until createList has finished, so the list exists before the test goes on.
 */
internal fun newList(title: String): ActionsList = createList(ActionsList(titleUntyped = title)).await()

/*
 * Exercises the action details sheet and the sheets it leads to (schedule, list picker, repeat
 * editor and reminders) and checks what each one leaves in the stored action. Every test signs in
 * a fresh user and creates an action. It then opens a sheet in a host activity, taps or edits it
 * and polls with waitFor until storedAction shows the change. Most tests use a host from host(),
 * whose calls list records the callbacks the sheets make to it, such as "details" when the details
 * sheet closes. Two tests launch the real main activity instead and reach every sheet by touch
 * events, with native graphics.
 */
package com.galdazo.actions.actiondetails

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.actiondetails.ScheduleDialog.ScheduleOption.LATER
import com.galdazo.actions.actiondetails.ScheduleDialog.ScheduleOption.THIS_WEEK
import com.galdazo.actions.actiondetails.ScheduleDialog.ScheduleOption.TODAY
import com.galdazo.actions.actiondetails.ScheduleDialog.ScheduleOption.TOMORROW
import com.galdazo.actions.actiondetails.ScheduleDialog.ScheduleOption.UNSCHEDULED
import com.galdazo.actions.browser.formatRepeat
import com.galdazo.actions.model.Action
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.details.reminders.BeforehandReminderDialog
import com.galdazo.actions.ui.details.reminders.CustomNumberPicker
import com.galdazo.actions.ui.details.reminders.parseTime
import com.galdazo.actions.ui.list.createAction
import com.galdazo.actions.ui.list.signInFreshUser
import com.galdazo.actions.ui.list.storedAction
import com.galdazo.actions.ui.list.waitFor
import com.galdazo.actions.ui.main.MainTestHost
import com.galdazo.actions.ui.views.ActionType
import com.galdazo.actions.ui.views.NumberStepper
import com.galdazo.actions.util.RecurrenceRule
import io.reactivex.Maybe
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate

/**
 * A 2000dp tall screen. The two tests that scroll by touch override it with a 640dp screen, where
 * the repeat editor and reminder sheets are taller than the window.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class DetailsJobsTest {

    @Before
    fun signIn() {
        signInFreshUser()
    }

    /**
     * Opens a details sheet for the action on a new host and returns the host and the sheet as a
     * pair. The subject receives what the sheet hands on, such as a deletion; by default it is a
     * fresh subject with no subscriber.
     */
    private fun details(action: Action, subject: PublishSubject<Pair<ActionType, Maybe<Action>>> = PublishSubject.create()) =
            host().let { it to it.open(ActionDetailsDialog.newInstance(subject, action, false)) }

    private fun stored(action: Action) = storedAction(action.identifier)!!

    /**
     * Reads the rule of the stored action's first repeat, or of an empty rule string when the
     * action has no repeat.
     */
    private fun rule(action: Action) = RecurrenceRule(stored(action).repeats.firstOrNull()?.rule ?: "")

    @Test
    fun titleAndNotesAreStoredAndShownAgain() {
        val action = createAction("Buy milk")
        val (_, sheet) = details(action)
        sheet.requireView().findViewById<EditText>(R.id.editTextActionTitle).setText("Buy oat milk")
        // The title is stored while the sheet stays open. The test waits for it before editing the
        // notes, so each write is checked on its own.
        waitFor { storedAction(action.identifier)?.title == "Buy oat milk" }
        sheet.requireView().findViewById<EditText>(R.id.editTextNotes).setText("Two cartons")
        waitFor { storedAction(action.identifier)?.notes == "Two cartons" }

        // A second sheet opened on the stored copy must show both edited fields.
        val (_, again) = details(stored(action))
        assertEquals("Buy oat milk", again.text(R.id.editTextActionTitle))
        assertEquals("Two cartons", again.text(R.id.editTextNotes))
    }

    @Test
    fun completeIsHandedToTheHostAndCloses() {
        val (host, sheet) = details(createAction("Call mum"))
        sheet.tap(R.id.buttonComplete)
        // Complete reaches the host with true, and then the sheet reports its close as details, in
        // that order.
        assertEquals(listOf("complete true", "details"), host.calls)
        assertEquals(false, sheet.isAdded)
    }

    @Test
    fun deleteIsHandedToTheListForUndo() {
        val action = createAction("Old task")
        val subject = PublishSubject.create<Pair<ActionType, Maybe<Action>>>()
        val deleted = mutableListOf<Pair<ActionType, String>>()
        // Collects every pair the sheet emits as its type and the id of the action that its Maybe
        // yields.
        subject.subscribe { (type, maybe) -> maybe.subscribe { deleted += type to it.identifier } }
        val (host, sheet) = details(action, subject)
        sheet.tap(R.id.buttonDelete)
        assertEquals(listOf(ActionType.DELETION to action.identifier), deleted)
        // Delete emits one DELETION for the action and closes the sheet; the host sees only the
        // close.
        assertEquals(listOf("details"), host.calls)
    }

    @Test
    fun listIsPickedClearedAndCreated() {
        val errands = newList("Errands")
        val action = createAction("Post letter")
        val host = host()

        // Picking Errands stores that list's id on the action. No list then stores an empty list
        // id, and Add new list makes a new list titled New List and moves the action to it, which
        // the details sheet then shows on its list button.
        host.open(ListPickerDialog.newInstance(action, emptyList(), true)).tapRow(R.id.listsRecyclerView, "Errands")
        waitFor { storedAction(action.identifier)?.list == errands.identifier }
        assertEquals(listOf("list"), host.calls)

        host.open(ListPickerDialog.newInstance(stored(action), emptyList(), true)).tapRow(R.id.listsRecyclerView, "No list")
        waitFor { storedAction(action.identifier)?.list == "" }

        host.open(ListPickerDialog.newInstance(stored(action), emptyList(), true)).tapRow(R.id.listsRecyclerView, "Add new list")
        waitFor { stored(action).actionsList?.title == "New List" }
        assertNotEquals(errands.identifier, stored(action).list)
        assertEquals("New List", details(stored(action)).second.text(R.id.buttonList))
    }

    @Test
    fun scheduleOptionsAreStoredAndShownInDetails() {
        val action = createAction("Plan trip", due = null, list = newList("Trips").identifier)
        // Options paired with a null label are shown as the formatted due date, and the others
        // show the label given. For example, after TODAY the details sheet shows
        // stored(action).due!!.string, while after LATER it shows Later.
        listOf(TODAY to null, TOMORROW to null, THIS_WEEK to "This week", LATER to "Later", UNSCHEDULED to "Unscheduled")
                .forEach { (option, label) ->
                    val (host, detailsSheet) = details(stored(action))
                    // Each round opens fresh details, picks the option in the schedule sheet,
                    // waits for the due date to equal that option's date and closes the sheet
                    // before reading the label again.
                    detailsSheet.tap(R.id.scheduleLayout)
                    host.child<ScheduleDialog>().apply {
                        tapOption(option.getLabel())
                        waitFor { storedAction(action.identifier)?.due == option.getDueForOption() }
                        closeSheet()
                    }
                    val shown = details(stored(action)).second.text(R.id.textViewSchedule)
                    assertEquals(option.name, label ?: stored(action).due!!.string, shown)
                }
        // The schedule order is written, the list order is kept.
        assertEquals(action.displayIndex, stored(action).displayIndex)
    }

    @Test
    fun anUndatedActionWithNoListTakesAPresetSchedule() {
        val action = createAction("Stretch", due = null)
        // Choosing TODAY stores TODAY's due date on an action that has neither a due date nor a
        // list.
        host().open(ScheduleDialog.newInstance(action, true)).tapOption(TODAY.getLabel())
        waitFor { storedAction(action.identifier)?.due == TODAY.getDueForOption() }
        assertEquals(TODAY.getDueForOption(), stored(action).due)
    }

    @Test
    fun customDateIsPickedInTheCalendar() {
        val action = createAction("Dentist")
        val host = host()
        val day = LocalDate.now().plusDays(10)
        val schedule = host.open(ScheduleDialog.newInstance(action, true))
        // Choose a date opens CalendarDialogFragment. Tapping the day ten days ahead stores that
        // date, and the details sheet then shows its due string.
        schedule.tapOption("Choose a date")
        host.child<CalendarDialogFragment>().tapDay(day)
        waitFor { storedAction(action.identifier)?.due?.date == day }
        schedule.closeSheet()
        assertEquals(stored(action).due!!.string, details(stored(action)).second.text(R.id.textViewSchedule))
    }

    @Test
    fun repeatIsSetAndSummarised() {
        val action = createAction("Water plants")
        val host = host()
        // Tapping the repeats row that reads Off opens the repeat editor, and picking Weekly
        // stores a weekly rule.
        host.open(ScheduleDialog.newInstance(action, true)).tapRow(R.id.repeatsRecyclerView, "Off")
        host.child<DetailSchedulePresenter>().apply {
            tapRow(R.id.frequencyOptions, "Weekly")
            waitFor { rule(action).frequency == RecurrenceRule.Frequency.Weekly }
            closeSheet()
        }

        // The editor opens from the repeats row of the schedule sheet.
        fun editor() = host().let { editorHost ->
            editorHost.open(ScheduleDialog.newInstance(stored(action), true)).rows(R.id.repeatsRecyclerView).single().performClick()
            // Each call uses a new host and reopens the schedule sheet on the stored action before
            // clicking its only repeats row, so every edit starts from what was stored.
            editorHost.child<DetailSchedulePresenter>()
        }
        editor().apply {
            // One tap on the stepper's plus raises the interval from 1 to 2.
            requireView().findViewById<NumberStepper>(R.id.itemStepper).findViewById<View>(R.id.plusButton).performClick()
            waitFor { rule(action).interval == 2 }
            closeSheet()
        }
        editor().apply {
            tapRow(R.id.weekdaySelector, "Mo")
            waitFor { rule(action).days == listOf(DayOfWeek.MONDAY) }
            closeSheet()
        }
        editor().apply {
            tapRow(R.id.endsOptions, "After a number of times")
            // Choosing a count as the end starts the count at 1.
            waitFor { rule(action).count == 1 }
            closeSheet()
        }
        val end = LocalDate.now().plusDays(30)
        val editor = editor()
        editor.tapRow(R.id.endsOptions, "On a date")
        (editor.activity as DetailsHost).child<ScheduleDateFragment>(tag = "CalendarDialogFragment").tapDay(end)
        waitFor { rule(action).until?.toLocalDate() == end }
        // Choosing an end date removes the count but keeps the Monday and the interval of 2 set in
        // the earlier edits.
        assertNull(rule(action).count)
        assertEquals(listOf(DayOfWeek.MONDAY), rule(action).days)
        assertEquals(2, rule(action).interval)

        // The schedule sheet's repeats row now shows formatRepeat's text for the stored action
        // rather than Off.
        val summary = host().open(ScheduleDialog.newInstance(stored(action), true)).rows(R.id.repeatsRecyclerView).single().rowText()
        assertNotEquals("Off", summary)
        assertEquals(formatRepeat(host.resources, stored(action)), summary)
    }

    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun anUntouchedSheetWritesNothingAndTheRepeatEditorKeepsWhatWasTapped() {
        // Runs the real main activity for a returning user and reaches every sheet by touch, as a
        // user would, rather than through a test host.
        MainTestHost.returningUser()
        val activity = MainTestHost.launch().get()
        val action = createAction("Water plants")
        // Waits until a fragment of the type has a view, takes the only one and then idles through
        // waitFor(500) { false } before returning it.
        fun <T : ActionDetailsBottomSheet> sheet(type: Class<T>): T {
            waitFor { activity.supportFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }
            return activity.supportFragmentManager.fragments.filterIsInstance(type).single().also { waitFor(500) { false } }
        }
        // Draws the view into a new bitmap and reads the pixel at half its width, 5 px from the
        // top; for a 100 px wide view that is pixel (50, 5). This needs the native graphics mode.
        fun View.pixel() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }.getPixel(width / 2, 5)
        // Finds the bound child whose rowText or title text equals the text. Rows that the
        // RecyclerView has not bound as children cannot be found, and first throws when none
        // matches.
        fun RecyclerView.row(text: String) = (0 until childCount).map { getChildAt(it) }.first { it.rowText() == text || it.findViewById<TextView>(R.id.title)?.text == text }

        val list = activity.homePagerAdapter.getListView(true).findViewById<RecyclerView>(R.id.list)
        waitFor { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text == "Water plants" } }
        list.row("Water plants").touch()
        val details = sheet(ActionDetailsDialog::class.java)
        details.requireView().findViewById<EditText>(R.id.editTextActionTitle).setText("Water the plants")
        waitFor { stored(action).title == "Water the plants" }
        var writes = 0
        // skip(1) ignores the stream's first value. Over the next 2 s the open sheet, left alone
        // after the title edit, must write nothing.
        val watch = observeActionById(action.identifier).skip(1).subscribe { writes++ }
        waitFor(2000) { false }
        watch.dispose()
        assertEquals(0, writes)

        details.requireView().findViewById<View>(R.id.scheduleLayout).touch()
        val schedule = sheet(ScheduleDialog::class.java)
        // Drags the sheet 600 px up before its repeats row is touched, and likewise for the editor
        // below.
        schedule.requireView().dragUp(600f)
        schedule.requireView().findViewById<RecyclerView>(R.id.repeatsRecyclerView).getChildAt(0).touch()
        val editor = sheet(DetailSchedulePresenter::class.java)
        editor.requireView().dragUp(600f)
        editor.requireView().findViewById<RecyclerView>(R.id.frequencyOptions).row("Weekly").touch()
        waitFor { rule(action).frequency == RecurrenceRule.Frequency.Weekly }
        // Touches the weekday buttons of Tu and Th; the two plus touches that follow raise the
        // interval from 1 to 3.
        listOf("Tu", "Th").forEach { editor.requireView().findViewById<RecyclerView>(R.id.weekdaySelector).row(it).findViewById<View>(R.id.weekdayButton).touch() }
        repeat(2) { editor.requireView().findViewById<View>(R.id.itemStepper).findViewById<View>(R.id.plusButton).touch() }
        waitFor(1000) { false }
        assertEquals(listOf(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY) to 3, rule(action).days to rule(action).interval)
        // The interval text for a weekly rule with interval 3 reads 3 week(s).
        assertEquals("3 week(s)", editor.text(R.id.textIntervalSpacer))
        // A chosen day is drawn apart from one that is not.
        val days = editor.requireView().findViewById<RecyclerView>(R.id.weekdaySelector)
        // Mo is not chosen and Tu is, so the pixels read near their tops must differ.
        assertNotEquals(days.row("Mo").pixel(), days.row("Tu").pixel())

        // With the weekdays shown the sheet is taller than the screen: it scrolls to its end options.
        repeat(2) { editor.dialog!!.window!!.decorView.scrollUp(1200f, 100f) }
        val ends = editor.requireView().findViewById<RecyclerView>(R.id.endsOptions)
        // tapShown asserts that the row lies wholly above the window's bottom edge before touching
        // it, so the test fails if the two scrolls did not bring it into view.
        ends.row("After a number of times").tapShown()
        waitFor { rule(action).count == 1 }
        // With the count at 1, the daysPicker's plus raises it to 2.
        editor.requireView().findViewById<View>(R.id.daysPicker).findViewById<View>(R.id.plusButton).tapShown()
        waitFor { rule(action).count == 2 }
        ends.row("On a date").tapShown()
        val end = LocalDate.now().plusDays(30)
        // On a date opens ScheduleDateFragment; the day 30 days ahead is stored as the rule's
        // until date.
        sheet(ScheduleDateFragment::class.java).tapDay(end)
        waitFor { rule(action).until?.toLocalDate() == end }
        editor.closeSheet()
        // After the editor closes, the schedule sheet's repeats row must catch up with
        // formatRepeat of the stored action, and it must not be empty.
        waitFor { schedule.rows(R.id.repeatsRecyclerView).single().rowText() == formatRepeat(activity.resources, stored(action)) }
        assertTrue(schedule.rows(R.id.repeatsRecyclerView).single().rowText()!!.isNotEmpty())
    }

    @Test
    fun onTheDayReminderTurnsOnAndOff() {
        val action = createAction("Pay rent")
        host().open(ActionReminderDialog.newInstance(action, true, false)).apply {
            requireView().findViewById<Switch>(R.id.reminderOnOffSwitch).isChecked = true
            // Switching the reminder on stores an on-the-day reminder at 9 * 3600 = 32400 seconds,
            // which is 9:00.
            waitFor { storedAction(action.identifier)?.onTheDayReminder()?.time == 9 * 3600L }
            closeSheet()
        }
        host().open(ActionReminderDialog.newInstance(stored(action), true, false)).apply {
            requireView().findViewById<Switch>(R.id.reminderOnOffSwitch).isChecked = false
            // Switching it off in a new sheet removes the on-the-day reminder.
            waitFor { storedAction(action.identifier)?.onTheDayReminder() == null }
        }
    }

    @Test
    fun onTheDayAndBeforehandRemindersPickedWithinASecondAreBothStored() {
        val action = createAction("Dentist")
        host().open(ActionReminderDialog.newInstance(action, true, false)).apply {
            requireView().findViewById<Switch>(R.id.reminderOnOffSwitch).isChecked = true
            // Both picks are made without any wait between them, and both must be stored: the time
            // 32400 and a beforehand offset of -1.
            tapRow(R.id.repeatsRecyclerView, "1 day before")
        }
        waitFor { stored(action).reminders.size == 2 }
        assertEquals(9 * 3600L to -1L, stored(action).onTheDayReminder()?.time to stored(action).beforehandReminder()?.dateOffset)
    }

    // The slider measures its curves, which needs the real graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun reminderTimeStepsAndDayParts() {
        val action = createAction("Take pills")
        fun reminders() = host().open(ActionReminderDialog.newInstance(stored(action), true, false))
        reminders().apply {
            requireView().findViewById<Switch>(R.id.reminderOnOffSwitch).isChecked = true
            waitFor { storedAction(action.identifier)?.onTheDayReminder()?.time == 9 * 3600L }
            closeSheet()
        }
        reminders().apply {
            // One step adds 5 minutes, so 9:00 becomes 9:05, stored as (9 * 60 + 5) * 60 = 32700
            // seconds.
            tap(R.id.timeIncrease)
            assertEquals("9:05", text(R.id.timeTextView))
            waitFor { storedAction(action.identifier)?.onTheDayReminder()?.time == (9 * 60 + 5) * 60L }
            closeSheet()
        }
        reminders().apply {
            val graph = requireView().findViewById<FrameLayout>(R.id.remindersGraph)
            // Lays the window out again on each poll until the graph has its slider as a child.
            waitFor { graph.layOutWindow(); graph.childCount > 0 }
            val slider = graph.getChildAt(0)
            listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEach {
                // A move far to the right at x 100000 followed by a release must push the time
                // past 20:00. The stored time must equal the shown minutes times 60.
                slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 100000f, 0f, 0))
            }
            // The shown time is read together with the AM or PM text beside it.
            val minutes = text(R.id.timeTextView).parseTime(text(R.id.format))
            assertTrue(minutes > 20 * 60)
            waitFor { storedAction(action.identifier)?.onTheDayReminder()?.time == minutes * 60L }
            closeSheet()
        }
        reminders().apply {
            // Evening sets 8:00 PM, stored as 20 * 3600 = 72000 seconds.
            tap(R.id.textEvening)
            assertEquals("8:00", text(R.id.timeTextView))
            assertEquals("PM", text(R.id.format))
            waitFor { storedAction(action.identifier)?.onTheDayReminder()?.time == 20 * 3600L }
            closeSheet()
        }
        // All these edits change the one reminder rather than adding new ones.
        assertEquals(1, stored(action).reminders.size)
    }

    @Test
    fun beforehandOffsetsIncludingCustomDays() {
        val action = createAction("Birthday")
        val host = host()
        host.open(ActionReminderDialog.newInstance(action, true, false)).apply {
            tapRow(R.id.repeatsRecyclerView, "1 week before")
            // 1 week before stores a beforehand offset of -7.
            waitFor { storedAction(action.identifier)?.beforehandReminder()?.dateOffset == -7L }
            closeSheet()
        }
        host.open(ActionReminderDialog.newInstance(stored(action), true, false)).tapRow(R.id.repeatsRecyclerView, "Custom")
        host.child<BeforehandReminderDialog>().apply {
            // Sets 12 in the custom picker and closes it with its down button, which must replace
            // the -7 offset with -12, still as the action's only reminder.
            requireView().findViewById<CustomNumberPicker>(R.id.customBeforehandNumberPicker).value = 12
            tap(R.id.customBeforeHandButtonDown)
        }
        waitFor { storedAction(action.identifier)?.beforehandReminder()?.dateOffset == -12L }
        assertEquals(1, stored(action).reminders.size)
    }

    /** Touches the view once it lies whole above the screen's bottom edge. */
    private fun View.tapShown() = also { assertTrue(IntArray(2).also { getLocationInWindow(it) }[1] + height <= rootView.height) }.touch()

    /** A finger drags the window up from fromY to toY, then lets go; the sheet opens, then its content scrolls. */
    private fun View.scrollUp(fromY: Float, toY: Float) {
        // All events share one down time, so they form one gesture. Each move waits 20 ms and goes
        // a further twentieth of the way; from 1200 to 100 the first move is at 1145. The move and
        // the release are followed by a 500 ms wait.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 300f, y, 0))
        touch(MotionEvent.ACTION_DOWN, fromY)
        (1..20).forEach { waitFor(20) { false }; touch(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * it / 20) }
        touch(MotionEvent.ACTION_UP, toY)
        waitFor(500) { false }
    }

    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun everyBeforehandOptionIsReachedWithTheOnTheDaySwitchOn() {
        val action = createAction("Exam")
        val host = host()
        val sheet = host.open(ActionReminderDialog.newInstance(action, true, false))
        // performClick toggles the switch as a tap would, which stores an on-the-day reminder.
        sheet.requireView().findViewById<Switch>(R.id.reminderOnOffSwitch).performClick()
        waitFor { storedAction(action.identifier)?.onTheDayReminder() != null }
        // Two drags scroll the sheet so that its lower beforehand options come into view.
        repeat(2) { sheet.dialog!!.window!!.decorView.scrollUp(1200f, 100f) }
        fun tapShown(text: String) {
            // Finds the bound row with the given text and touches it only when it lies wholly on
            // screen.
            val list = sheet.requireView().findViewById<RecyclerView>(R.id.repeatsRecyclerView)
            (0 until list.childCount).map(list::getChildAt).first { it.rowText() == text }.tapShown()
            waitFor { true }
        }
        tapShown("1 month before")
        // 1 month before stores a beforehand offset of -30.
        waitFor { storedAction(action.identifier)?.beforehandReminder()?.dateOffset == -30L }
        assertEquals(-30L, stored(action).beforehandReminder()?.dateOffset)
        tapShown("Custom")
        // The test ends by finding Custom's BeforehandReminderDialog as a child of the host.
        host.child<BeforehandReminderDialog>()
    }

    @Test
    fun eachSheetClosesBackToWhereItCameFrom() {
        val action = createAction("Read book")
        val host = host()
        val detailsSheet = host.open(ActionDetailsDialog.newInstance(PublishSubject.create(), action, false))
        detailsSheet.tap(R.id.scheduleLayout)
        // Closing the schedule sheet leads back to the details sheet: no callback reaches the
        // host, and the details sheet is still added.
        host.child<ScheduleDialog>().tap(R.id.buttonDown)
        assertEquals(emptyList<String>(), host.calls)
        assertEquals(true, detailsSheet.isAdded)

        detailsSheet.constraintLayout.requestFocus()
        detailsSheet.tap(R.id.buttonDown)
        host.open(ScheduleDialog.newInstance(action, true)).tap(R.id.buttonDown)
        host.open(ActionReminderDialog.newInstance(action, true, false)).tap(R.id.buttonDown)
        host.open(ListPickerDialog.newInstance(action, emptyList(), true)).tap(R.id.buttonDown)
        // Sheets opened on their own each report their own close, in the order they were closed.
        assertEquals(listOf("details", "schedule", "reminder", "list"), host.calls)
        // The fragments are removed after the callbacks, so the test polls until none is left.
        waitFor { host.supportFragmentManager.fragments.isEmpty() }
        assertEquals(emptyList<Any>(), host.supportFragmentManager.fragments)
    }

    @Test
    fun aSheetMarkedAsTheEntryPointClosesWithoutAParent() {
        // The sheet is built without newInstance, with the action and entry point arguments set on
        // it. Marked as the entry point, it reports reminder on closing and leaves no fragment
        // behind, although no parent sheet opened it.
        val sheet = ActionReminderDialog().apply { putActionArgument(createAction("Swim")); putEntryPointArgument(true) }
        val host = host()
        host.open(sheet).tap(R.id.buttonDown)
        assertEquals(listOf("reminder"), host.calls)
        waitFor { host.supportFragmentManager.fragments.isEmpty() }
        assertEquals(emptyList<Any>(), host.supportFragmentManager.fragments)
    }
}

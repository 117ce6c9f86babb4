/*
 * Robolectric tests of the create screen inflated from the main layout. The title is typed and
 * confirmed with the editor's Done action, the dismiss listener counts closings, and stored
 * actions are read back for a freshly signed-in user. The last test calls ActionCreator.createWith
 * with its index sources and persist step passed in as lambdas, so it checks the creator without
 * storage.
 */
package com.galdazo.actions.ui.create

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Due
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.signInFreshUser
import com.galdazo.actions.ui.list.storedActions
import com.galdazo.actions.ui.list.waitFor
import io.reactivex.Maybe
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDate
import java.util.TimeZone

/** The create screen of the main layout: type a title, set its details, Done or cancel. */
@RunWith(RobolectricTestRunner::class)
class CreateScreenTest {

    private val today = LocalDate.now()
    /**
     * Counts calls to the dismiss listener; each test expects exactly one closing.
     */
    private var dismissed = 0

    @Before
    fun signIn() {
        signInFreshUser()
    }

    /**
     * By default the screen gets an untitled action due today in the default time zone.
     */
    private fun createScreen(action: Action = Action(titleUntyped = "", dueUntyped = Due(today, TimeZone.getDefault()))): CreateConstraintLayout {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The theme is set before the layout is inflated so that the views resolve the app's theme
        // attributes.
        activity.setTheme(R.style.AppTheme)
        activity.setContentView(R.layout.activity_main)
        return activity.findViewById<CreateConstraintLayout>(R.id.createContainer).apply {
            this.action = action
            onDismissListener = { dismissed++ }
        }
    }

    private fun CreateConstraintLayout.done(title: String) {
        findViewById<EditText>(R.id.newActionTitle).apply {
            setText(title)
            // Sends the editor's Done action directly, as pressing Done on the keyboard would.
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
    }

    @Test
    fun doneCreatesTheActionWithTheTypedTitleAndCloses() {
        createScreen().done("Call Ann")

        waitFor { storedActions().any { it.title == "Call Ann" } }
        val created = storedActions().single()
        assertEquals("Call Ann", created.title)
        assertEquals(today, created.due?.date)
        assertEquals(1, dismissed)
    }

    @Test
    fun anEmptyTitleCreatesNothingButCloses() {
        createScreen().done("")

        // A condition that never holds turns waitFor into a 600 ms pause, giving any stray save
        // time to land before the test asserts that nothing was stored.
        waitFor(600) { false }
        assertTrue(storedActions().isEmpty())
        assertEquals(1, dismissed)
    }

    @Test
    fun scheduleListAndReminderAreSetBeforeSaving() {
        val create = createScreen()
        val asked = mutableListOf<String>()
        create.onChangeScheduleListener = { asked.add("schedule") }
        create.onChangeListListener = { asked.add("list") }
        create.onChangeReminderListener = { asked.add("reminder") }
        // Clicking the three buttons must call their listeners in click order; the dialogs'
        // results are then applied below by assigning a new action.
        listOf(R.id.scheduleButton, R.id.listButton, R.id.reminderButton).forEach { create.findViewById<android.view.View>(it).performClick() }
        assertEquals(listOf("schedule", "list", "reminder"), asked)

        // What the schedule and list dialogs hand back replaces the action being created.
        val home = ActionsList(identifierUntyped = "home", titleUntyped = "Home")
        val tomorrow = Due(today.plusDays(1), TimeZone.getDefault())
        create.action = create.action.copy(dueUntyped = tomorrow, listUntyped = "home", actionsList = home)
        // Assigning the action refreshes the list and schedule labels, and Done then saves the
        // assigned due date and list instead of the defaults.
        assertEquals("Home", create.findViewById<TextView>(R.id.listLabel).text.toString())
        assertEquals(tomorrow.string, create.findViewById<TextView>(R.id.scheduleLabel).text.toString())

        create.done("Paint door")
        waitFor { storedActions().isNotEmpty() }
        assertEquals(today.plusDays(1), storedActions().single().due?.date)
        assertEquals("home", storedActions().single().list)
    }

    @Test
    fun tappingOutsideCancelsWithoutCreating() {
        val create = createScreen()
        create.findViewById<EditText>(R.id.newActionTitle).setText("Half typed")
        // Tapping the empty space must close the screen once and drop the half-typed title.
        create.findViewById<android.view.View>(R.id.createEmptySpace).performClick()

        waitFor(600) { false }
        assertEquals(1, dismissed)
        assertTrue(storedActions().isEmpty())
    }

    @Test
    fun theCreatorKeepsTheTitleAndGivesANewIdentifierAndBothIndices() {
        var persisted: Action? = null
        // Worked through: the first lambda's 7 becomes scheduleDisplayIndex and the second's 9
        // becomes displayIndex; the third lambda receives the finished action, which the test
        // captures as persisted.
        ActionCreator.createWith(Action(titleUntyped = "Typed", listUntyped = "l"),
                { Single.just(7L) }, { Single.just(9L) }, { persisted = it; Maybe.just(it) }).subscribe()

        assertEquals("Typed", persisted?.title)
        assertTrue(persisted!!.identifier.isNotEmpty())
        assertEquals(9L, persisted?.displayIndex)
        assertEquals(7L, persisted?.scheduleDisplayIndex)
    }
}

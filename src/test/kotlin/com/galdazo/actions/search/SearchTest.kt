/*
 * Robolectric tests of search. One test feeds searchResults fixed streams and reads the titles it
 * emits. The others host SearchFragment in a bare activity over a fresh user's stored actions.
 * They type text, pick filters, open and swipe results, and back out. Setup and polling come from
 * the list-test helpers, such as signInFreshUser, createAction, waitFor, rows, holderOf and swipe.
 * Results arrive asynchronously, so every check waits for the expected rows before asserting.
 */
package com.galdazo.actions.search

import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.actiondetails.touch
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Due
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.completeAction
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.createAction
import com.galdazo.actions.ui.list.holderOf
import com.galdazo.actions.ui.list.rows
import com.galdazo.actions.ui.list.signInFreshUser
import com.galdazo.actions.ui.list.storedAction
import com.galdazo.actions.ui.list.swipe
import com.galdazo.actions.ui.list.waitFor
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.threeten.bp.LocalDate
import java.util.TimeZone

/** A host like the settings screen, which hears what the search results ask for. */
class SearchHost : FragmentActivity(), SearchFragment.SearchListener {
    /**
     * Null until a result is tapped; then it holds the last action selected.
     */
    var selected: Action? = null

    override fun onActionSelected(view: ActionListView, action: Action) {
        selected = action
    }

    /**
     * Schedule swipes are ignored by these tests.
     */
    override fun onScheduleSwiped(item: ListItem) {}
}

/** Search from the settings menu: text with a filter, acting on results, backing out. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private val today = LocalDate.now()

    private fun search(): SearchHost {
        val host = Robolectric.buildActivity(SearchHost::class.java).setup().get()
        host.setTheme(R.style.AppTheme)
        // The content view gets the settingsContent id, so the fragment can replace it.
        host.setContentView(FrameLayout(host).apply { id = R.id.settingsContent })
        host.supportFragmentManager.beginTransaction().replace(R.id.settingsContent, SearchFragment())
                .addToBackStack(null).commit()
        // The fragment commits asynchronously, so the test waits until its result list is
        // inflated.
        waitFor { host.findViewById<RecyclerView>(R.id.list) != null }
        return host
    }

    /** Stores the titles as actions of a new user, the first one completed, and opens search. */
    private fun searchAmong(completed: String, vararg others: String): SearchHost {
        signInFreshUser()
        val done = createAction(completed).identifier
        others.forEach { createAction(it) }
        // completeAction does nothing until subscribed. The stored completion is awaited before
        // search opens, so the completed filter sees it.
        completeAction(done, true).subscribe()
        waitFor { storedAction(done)?.completed == true }
        return search()
    }

    private val SearchHost.results get() = findViewById<RecyclerView>(R.id.list)

    private fun SearchHost.type(text: String) = findViewById<EditText>(R.id.searchActionsEditText).setText(text)

    private fun SearchHost.showing(vararg titles: String): List<String> {
        // Waits until the rows equal the titles, then returns the rows, so the caller's assertion
        // reports what was actually shown.
        waitFor { results.rows() == titles.toList() }
        return results.rows()
    }

    @Test
    fun textIsSearchedInTitlesAndNotesUnderTheChosenFilter() {
        // Due defaults to today; passing null makes the action undated.
        fun action(id: String, title: String, notes: String = "", completed: Boolean = false, due: LocalDate? = today) =
                Action(identifierUntyped = id, titleUntyped = title, notesUntyped = notes, completedUntyped = completed,
                        dueUntyped = due?.let { Due(it, TimeZone.getDefault()) })
        // Only "Walk" never contains "buy". "Call Bob" matches through its notes and is the only
        // completed one. "Buy bread" is undated and does not appear under any filter in the
        // results below.
        val actions = listOf(action("1", "Buy milk"), action("2", "Call Bob", "buy a gift", true),
                action("3", "Buy bread", due = null), action("4", "Walk", due = today.plusDays(3)),
                action("5", "Buy stamps", due = today.plusDays(2)))
        var shown: List<String>? = null
        // replay(1), connected at once, keeps the action list for any later subscriber inside
        // searchResults.
        searchResults(emptyList(), Flowable.just("White"), Flowable.just(actions).replay(1).apply { connect() }, 0)
                .subscribe { shown = it.listItems.map(ListItem::title) }

        // The query is padded and upper-cased. The results show it is matched after trimming,
        // without regard to case.
        emitQuery(" BUY ")
        emitFilter(FilterType.ALL)
        waitFor { shown == listOf("Buy stamps", "Buy milk", "Call Bob") }
        assertEquals(listOf("Buy stamps", "Buy milk", "Call Bob"), shown)
        // COMPLETED leaves only "Call Bob", INCOMPLETE leaves the two dated "Buy" actions, and
        // NONE shows nothing at all.
        emitFilter(FilterType.COMPLETED)
        waitFor { shown == listOf("Call Bob") }
        assertEquals(listOf("Call Bob"), shown)
        emitFilter(FilterType.INCOMPLETE)
        waitFor { shown == listOf("Buy stamps", "Buy milk") }
        assertEquals(listOf("Buy stamps", "Buy milk"), shown)
        emitFilter(FilterType.NONE)
        waitFor { shown == emptyList<String>() }
        assertEquals(emptyList<String>(), shown)
    }

    @Test
    fun typingAndPickingAFilterShowsTheMatchingActions() {
        // "Buy bread" is the completed action. "Call Ann" never matches the text typed below.
        val host = searchAmong("Buy bread", "Buy milk", "Call Ann")

        host.type("buy")
        assertEquals(listOf("Buy milk", "Buy bread"), host.showing("Buy milk", "Buy bread"))
        // The completed filter keeps only "Buy bread"; the incomplete filter keeps only "Buy
        // milk".
        host.findViewById<FrameLayout>(R.id.filterButtonCompletedParent).performClick()
        assertEquals(listOf("Buy bread"), host.showing("Buy bread"))
        host.findViewById<FrameLayout>(R.id.filterButtonIncompleteParent).performClick()
        assertEquals(listOf("Buy milk"), host.showing("Buy milk"))
    }

    @Test
    fun aResultCanBeOpenedAndCompleted() {
        signInFreshUser()
        val milk = createAction("Buy milk").identifier
        val host = search()
        host.type("milk")
        host.showing("Buy milk")

        // A click on the result's card reaches the host through onActionSelected.
        host.results.holderOf("Buy milk").itemView.findViewById<android.view.View>(R.id.cardView).performClick()
        assertEquals(milk, host.selected?.identifier)

        // Swiping the result 500 px to the left completes it in the store.
        host.results.swipe(host.results.holderOf("Buy milk"), -500f)
        waitFor { storedAction(milk)?.completed == true }
        assertTrue(storedAction(milk)!!.completed)
    }

    @Test
    fun theBackButtonLeavesSearch() {
        val host = search()

        host.findViewById<android.view.View>(R.id.settingsBackButton).performClick()

        // The back button pops the fragment, leaving the content empty.
        waitFor { host.supportFragmentManager.findFragmentById(R.id.settingsContent) == null }
        assertNull(host.supportFragmentManager.findFragmentById(R.id.settingsContent))
    }

    @Test
    fun backingOutWhileTheBarFadesInLeavesSearch() {
        ShadowChoreographer.setPaused(true) // the 100 ms fade runs frame by frame, as on a screen
        val host = search()

        // Back is pressed while the fade is still mid-way, because frames are paused.
        host.onBackPressed()

        // A fixed wait with a condition that never holds. The pop must finish even though the fade
        // never completes.
        waitFor(500) { false }
        assertNull(host.supportFragmentManager.findFragmentById(R.id.settingsContent))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theFilterAndTheBackArrowTakeTapsAboveTheResults() {
        val host = searchAmong("Stamp collection catalogue", "Old catalogue")
        host.type("catalogue")
        waitFor(1000) { false } // the results show and the page settles, as a user sees it before tapping

        // touch() sends a real touch at the view's place. The filter and back arrow must therefore
        // lie above the results list for the tap to reach them.
        host.findViewById<android.view.View>(R.id.filterButtonCompletedParent).touch()
        // Only the completed catalogue action remains.
        assertEquals(listOf("Stamp collection catalogue"), host.showing("Stamp collection catalogue"))
        host.findViewById<android.view.View>(R.id.settingsBackButton).touch()
        waitFor { host.supportFragmentManager.findFragmentById(R.id.settingsContent) == null }
        assertNull(host.supportFragmentManager.findFragmentById(R.id.settingsContent))
    }
}

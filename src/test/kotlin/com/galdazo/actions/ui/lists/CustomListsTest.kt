/*
 * Tests the custom-lists page at two levels. Most tests host the page with hostPage, create lists
 * and actions through the sync layer, drive cards by performClick or the list's ItemTouchHelper
 * callback, and poll the stored lists with waitFor. The NATIVE-graphics tests instead launch
 * MainActivity on a small screen, reach the lists tab as a user would and feed it MotionEvents,
 * drawing the window between steps with settle so the pager and drag logic run; they also save
 * screenshots. All helpers lay out or draw before looking up card views, since holders exist only
 * for bound positions.
 */
package com.galdazo.actions.ui.lists

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.Screenshots
import com.galdazo.actions.membership.EmailConsentFragment
import com.galdazo.actions.account.form.field.listsEdgeSetting
import com.galdazo.actions.account.form.putPreferenceInt
import com.galdazo.actions.actiondetails.press
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.CustomListCardView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.await
import com.galdazo.actions.ui.list.createAction
import com.galdazo.actions.ui.list.holderOf
import com.galdazo.actions.ui.list.hostPage
import com.galdazo.actions.ui.list.rows
import com.galdazo.actions.ui.list.signInFreshUser
import com.galdazo.actions.ui.list.storedAction
import com.galdazo.actions.ui.list.storedLists
import com.galdazo.actions.ui.list.touchCallback
import com.galdazo.actions.ui.list.waitFor
import com.galdazo.actions.ui.list.waitForRow
import com.galdazo.actions.ui.main.HomeTab
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/** The custom-lists page: browse, create, open, rename, colour, delete and reorder lists. */
@RunWith(RobolectricTestRunner::class)
class CustomListsTest {

    @Before
    fun signIn() {
        // Each test starts with no lists or actions, so card positions match only the lists it
        // creates.
        signInFreshUser()
    }

    /**
     * Persists the list and waits for the created value.
     */
    private fun newList(title: String, index: Long) =
            createList(ActionsList(titleUntyped = title, displayIndexUntyped = index)).await()

    private fun page(vararg titles: String): ListsConstraintLayout {
        val page = hostPage<ListsConstraintLayout>(R.layout.list_card_view_lists)
        // Waits until the adapter holds one card per title plus the trailing add card and each
        // card shows its title in order; card lookups throw until rows bind, hence runCatching.
        waitFor {
            runCatching { cards(page).adapter!!.itemCount == titles.size + 1 && titles.indices.all { card(page, it).title() == titles[it] } }
                    .getOrDefault(false)
        }
        return page
    }

    private fun cards(page: ListsConstraintLayout) = page.findViewById<RecyclerView>(R.id.lists)

    /** Shows the card at position (half of the next one too) and gives it. */
    private fun card(page: ListsConstraintLayout, position: Int): CustomListCardView {
        val lists = cards(page)
        (lists.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, -200)
        lists.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        lists.layout(0, 0, 1080, 1600)
        // Throws if the position has no bound holder.
        return lists.findViewHolderForAdapterPosition(position)!!.itemView as CustomListCardView
    }

    /**
     * A card's title is the text of its details button.
     */
    private fun CustomListCardView.title() = findViewById<TextView>(R.id.listDetailsButton).text.toString()

    @Test
    fun listsShowAsCardsInTheirOrderFollowedByTheNewListCard() {
        // Created in reverse of their display indexes; the page orders by index, not by creation.
        newList("Work", 2)
        newList("Home", 1)
        val page = page("Home", "Work")

        assertEquals(3, cards(page).adapter!!.itemCount)
        // Only the last card, after the lists, shows the add layout.
        assertEquals(View.VISIBLE, card(page, 2).findViewById<View>(R.id.listAddLayout).visibility)
        assertEquals(View.GONE, card(page, 0).findViewById<View>(R.id.listAddLayout).visibility)
    }

    @Test
    fun thePlusCardCreatesANewListAndOpensIt() {
        // With no lists, position 0 is the add card.
        val page = page()
        var added: ActionsList? = null
        var fullScreen = false
        page.onListsAddListListener = { added = it }
        page.onListsFullScreenListener = { fullScreen = it }

        card(page, 0).findViewById<Button>(R.id.listAddButton).performClick()
        waitFor { added != null }

        assertEquals("New List", added?.title)
        // Creating a list also opens it full screen.
        assertTrue(fullScreen)
        assertEquals(listOf("New List"), storedLists().map { it.title })
    }

    @Test
    fun aListOpensFullScreenAndCloses() {
        newList("Home", 1)
        val page = page("Home")
        val states = mutableListOf<Boolean>()
        page.onListsFullScreenListener = { states.add(it) }

        card(page, 0).findViewById<Button>(R.id.listFullScreenButton).performClick()
        // Both buttons sit on the same card; the listener sees open, then close.
        card(page, 0).findViewById<ImageButton>(R.id.listsExitFullScreenButton).performClick()

        assertEquals(listOf(true, false), states)
    }

    @Test
    fun theListTitleOpensItsDetailsWhereARenameIsSaved() {
        val home = newList("Home", 1)
        val page = page("Home")
        var edited: ActionsList? = null
        page.onListsEditListener = { edited = it }
        // Tapping the title hands the list to the host, which opens its details.
        card(page, 0).findViewById<TextView>(R.id.listDetailsButton).performClick()
        assertEquals(home.identifier, edited?.identifier)

        // The details dialog is shown on a separate activity, as the host would show it; the page
        // only reports the list.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val details = ListDetailsDialogFragment.newInstance(edited, false)
        details.show(activity.supportFragmentManager, details.fragmentTag)
        waitFor { details.view != null }
        // Typing the title is enough: the store is updated without a confirm button.
        details.requireView().findViewById<EditText>(R.id.editTextListTitle).setText("Groceries")

        waitFor { storedLists().first().title == "Groceries" }
        assertEquals("Groceries", storedLists().first().title)
        // The card picks the new title up from the store.
        waitFor { card(page, 0).title() == "Groceries" }
        assertEquals("Groceries", card(page, 0).title())
    }

    @Test
    fun theColourButtonAsksForAColourAndTheCardShowsTheListsColour() {
        val home = newList("Home", 1)
        val page = page("Home")
        var asked: ActionsList? = null
        page.onListsSelectColorListener = { asked = it }

        card(page, 0).findViewById<ImageButton>(R.id.changeListColorButton).performClick()
        waitFor { asked != null }
        assertEquals(home.identifier, asked?.identifier)

        // Writes the theme straight to the store; the card must follow it.
        databasePersistUpdate(home, home.copy(themeIdUntyped = "Sunflower Yellow"))
        // The expected colour is the theme's background colour from the app's own map.
        val yellow = THEME_COLOR_MAP.getValue("Sunflower Yellow").backgroundColor
        waitFor { card(page, 0).cardBackgroundColor.defaultColor == yellow }
        assertEquals(yellow, card(page, 0).cardBackgroundColor.defaultColor)
    }

    @Test
    fun deletingAListAfterConfirmingRemovesItAndItsActions() {
        val home = newList("Home", 1)
        val task = createAction("Paint door", list = home.identifier)
        val page = page("Home")
        var confirm: ((android.content.DialogInterface, Int) -> Unit)? = null
        // The page hands the confirm handler to the host rather than deleting.
        page.onListsDeleteCalled = { confirm = it }

        card(page, 0).findViewById<ImageButton>(R.id.listDeleteButton).performClick()
        // Nothing is deleted before confirmation.
        assertTrue(storedLists().isNotEmpty())
        // Invokes the handler with the positive button, as the confirm dialog would.
        confirm!!(AlertDialog.Builder(page.context).create(), AlertDialog.BUTTON_POSITIVE)

        // Deleting a list also removes its actions.
        waitFor { storedLists().isEmpty() && storedAction(task.identifier) == null }
        assertTrue(storedLists().isEmpty())
        assertNull(storedAction(task.identifier))
    }

    /** Drags the second card over the cards at [positions] in turn, through the list's own touch callback, then lets go. */
    private fun dragSecondCard(page: ListsConstraintLayout, vararg positions: Int) {
        val lists = cards(page)
        val callback = lists.touchCallback
        // Laying out at card 0 binds card 1 too, which the drag needs.
        card(page, 0)
        val dragged = lists.findViewHolderForAdapterPosition(1)!!
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG)
        // Each onMove carries the dragged holder over the holder bound at that position, in the
        // order given.
        positions.forEach { callback.onMove(lists, dragged, lists.findViewHolderForAdapterPosition(it)!!) }
        callback.clearView(lists, dragged)
    }

    @Test
    fun draggingACardBeforeAnotherReordersTheLists() {
        newList("Home", 1)
        newList("Work", 2)
        val page = page("Home", "Work")
        val dragging = mutableListOf<Boolean>()
        page.onListsReorderModeListener = { dragging.add(it) }
        dragSecondCard(page, 0)

        waitFor { storedLists().map { it.title } == listOf("Work", "Home") }
        assertEquals(listOf("Work", "Home"), storedLists().map { it.title })
        // Reorder mode is reported on at drag start and off at release.
        assertEquals(listOf(true, false), dragging)
    }

    @Test
    fun aCardDraggedAwayAndBackInOneDragKeepsItsPlace() {
        newList("Home", 10)
        newList("Work", 20)
        newList("Shop", 30)
        val page = page("Home", "Work", "Shop")
        // The first move puts Work before Home; the second, over position 1, brings it back, so
        // the stored order is unchanged.
        dragSecondCard(page, 0, 1)

        assertEquals(listOf("Home", "Work", "Shop"), storedLists().map { it.title })
    }

    @Test
    fun aCardDraggedOverTwoOthersKeepsEveryList() {
        listOf("Home", "Work", "Shop", "Gym").forEachIndexed { i, title -> newList(title, 10L * (i + 1)) }
        val page = page("Home", "Work", "Shop", "Gym")
        val lists = cards(page)
        // Shrunk as in reorder mode, the cards two places on are in reach.
        page.updatePadding(1080, 1600, 0.25f)
        (lists.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(1, -1620)
        // Measured 4320 px wide, four times 1080, with the cards shrunk to a quarter, all four are
        // laid out so position 3 has a holder.
        lists.measure(View.MeasureSpec.makeMeasureSpec(4320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        lists.layout(0, 0, 4320, 1600)
        val callback = lists.touchCallback
        val dragged = lists.findViewHolderForAdapterPosition(1)!!
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG)
        // Work is dragged from position 1 straight onto position 3, past 2.
        callback.onMove(lists, dragged, lists.findViewHolderForAdapterPosition(3)!!)
        callback.clearView(lists, dragged)

        waitFor { storedLists().last().title == "Work" }
        // All four lists remain; Shop and Gym each move up one place.
        assertEquals(listOf("Home", "Shop", "Gym", "Work"), storedLists().map { it.title })
    }

    @Test
    fun thePageTakenOffTheScreenAndPutBackShowsItsListsAgain() {
        newList("Home", 1)
        val page = page("Home")
        // Removing and re-adding the page in its parent detaches it from the window and attaches
        // it again.
        val parent = page.parent as ViewGroup
        parent.removeView(page)
        parent.addView(page, ViewGroup.LayoutParams(1080, 1920))
        // Cards may be unbound just after reattaching, hence runCatching.
        waitFor { runCatching { card(page, 0).title() == "Home" }.getOrDefault(false) }
        assertEquals("Home", card(page, 0).title())
    }

    /** Taps [v] at its centre on screen. */
    private fun tap(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        // The centre takes the view's scale into account, as cards are shrunk in some modes.
        val (x, y) = at[0] + v.width * v.scaleX / 2 to at[1] + v.height * v.scaleY / 2
        val now = SystemClock.uptimeMillis()
        // Down and up share one time, so the pair reads as a tap rather than a long press;
        // dispatching from the root lets the hierarchy route it.
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        // Always waits the full 500 ms so the tap's effects settle.
        waitFor(500) { false }
    }

    private fun MainActivity.lists() = findViewById<RecyclerView>(R.id.lists)

    /** Lets time pass, drawing the window as the screen would (pager and drag steps happen in draw). */
    private fun MainActivity.settle(ms: Long = 1000) = waitFor(ms) {
        // Drawing the whole decor view each round runs the work done during draw; returning false
        // makes settle always last the full ms.
        window.decorView.draw(Canvas(Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)))
        false
    }

    /** The cards whose middle is on screen, left to right. */
    private fun MainActivity.onScreen() = lists().let { l -> (0 until l.childCount).map { l.getChildAt(it) }
            .filter { val at = IntArray(2).also { a -> it.getLocationInWindow(a) }; at[0] + it.width * l.scaleX / 2 in 0f..window.decorView.width.toFloat() }
            .sortedBy { it.x } }

    /**
     * Drops the add card and gives each list card's title view, whose parent is the card.
     */
    private fun MainActivity.shown() = onScreen().filter { it.findViewById<View>(R.id.listAddLayout).visibility != View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.listDetailsButton) }

    /** The card's title and buttons lie within the window. */
    private fun MainActivity.assertCardWhole(name: String) {
        val card = shown().first { it.text == name }.parent as View
        // The screenshot name carries the page's mode, so a card's normal and full-screen captures
        // stay apart.
        Screenshots.capture(this, File("target/screenshots/lists-$name-${findViewById<ListsConstraintLayout>(R.id.listsContent).mode}.png"))
        for (id in listOf(R.id.listDetailsButton, R.id.listFullScreenButton, R.id.changeListColorButton, R.id.listsExitFullScreenButton)) {
            val at = IntArray(2).also { card.findViewById<View>(id).getLocationInWindow(it) }
            // A negative top means the button starts above the window.
            assertTrue("$name $id at ${at.toList()}", at[1] >= 0)
        }
    }

    /** A user adds a list with the + card, names it, leaves the colour selector and full screen. */
    private fun MainActivity.addList(name: String) {
        // The add card is last, so scrolling to the end brings it on screen.
        lists().scrollToPosition(lists().adapter!!.itemCount - 1)
        settle(500)
        tap(onScreen().first { it.findViewById<View>(R.id.listAddLayout).visibility == View.VISIBLE }.findViewById(R.id.listAddButton))
        waitFor { supportFragmentManager.fragments.any { it is ListDetailsDialogFragment } }
        // The details open as a dialog, whose views live in the dialog's own window.
        val details = supportFragmentManager.fragments.filterIsInstance<ListDetailsDialogFragment>().first().requireDialog().window!!.decorView
        details.findViewById<EditText>(R.id.editTextListTitle).setText(name)
        // The name is saved from the text field alone; it must be in the store before Done is
        // pressed.
        waitFor { storedLists().any { it.title == name } }
        tap(details.findViewById(R.id.buttonDown))
        // Back leaves the colour selector; the card is then checked in full screen and again after
        // leaving it.
        onBackPressed()
        settle()
        assertCardWhole(name)
        tap(shown().first { it.text == name }.let { (it.parent as View).findViewById(R.id.listsExitFullScreenButton) })
        settle()
        assertCardWhole(name)
    }

    private fun openLists(signUp: Boolean = true): MainActivity {
        // Launched as a returning user; sign-up is skipped on a relaunch so the same account's
        // lists come back.
        MainTestHost.returningUser()
        val activity = MainTestHost.launch().get()
        if (signUp) MainTestHost.signUp()
        // The email consent screen may or may not appear within two seconds; when it does, back
        // dismisses it.
        waitFor(2000) { activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment }
        if (activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment) activity.onBackPressed()
        // The lists tab is tapped through its custom tab view, as a finger would.
        tap(activity.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(HomeTab.CUSTOM_LISTS.value)!!.customView!!)
        activity.settle()
        return activity
    }

    /** Long-presses [name]'s card, carries it by dx (clamped to the window) in finger steps, holds it still, lets go. */
    private fun MainActivity.dragCard(name: String, dx: Float, holdFrames: Int = 40) {
        // Scrolls to the card's stored position first so it is on screen.
        lists().scrollToPosition(storedLists().indexOfFirst { it.title == name })
        settle()
        // The finger goes down on the card's scaled centre, 300 px below its top.
        val card = shown().first { it.text == name }.parent as View
        val at = IntArray(2).also { card.getLocationInWindow(it) }
        val from = at[0] + card.width * lists().scaleX / 2
        var x = from
        val y = at[1] + 300f
        val down = SystemClock.uptimeMillis()
        // Every event keeps the same down time, so all of them form one gesture.
        val finger = { action: Int -> window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)) }
        finger(MotionEvent.ACTION_DOWN)
        // Settling after the down gives the long press time to start the drag; the finger then
        // moves in twenty steps of dx / 20, each clamped 5 px inside the window and followed by 30
        // ms of drawing.
        settle()
        (1..20).forEach { x = (from + dx * it / 20).coerceIn(5f, window.decorView.width - 5f); finger(MotionEvent.ACTION_MOVE); settle(30) }
        // Holding still lets the drag settle; a long hold at the window's edge lets the list keep
        // carrying the card on.
        repeat(holdFrames) { finger(MotionEvent.ACTION_MOVE); settle(30) }
        finger(MotionEvent.ACTION_UP)
        settle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun listsMadeInOneSessionShowWholeAndComeBackInTheOrderTheyAreDraggedInto() {
        val activity = openLists()
        listOf("Alpha", "Bravo", "Charlie").forEach { activity.addList(it) }

        // Each card is long-pressed, carried and held still before the finger lifts.
        ShadowChoreographer.setPaused(true)
        val width = activity.window.decorView.width.toFloat()
        // One step: held at the list's edge, the list would scroll on.
        activity.dragCard("Charlie", -0.35f * width, holdFrames = 3)
        // A short carry and a three-frame hold move Charlie one place, ahead of Bravo.
        assertEquals(listOf("Alpha", "Charlie", "Bravo"), storedLists().map { it.title })
        // Two widths to the right is clamped at the window's edge, and the long hold takes Alpha
        // to the end.
        activity.dragCard("Alpha", 2 * width)
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), storedLists().map { it.title })
        activity.dragCard("Bravo", -2 * width)
        assertEquals(listOf("Bravo", "Charlie", "Alpha"), storedLists().map { it.title })

        // Finishing and relaunching without sign-up shows that the order was kept in the store.
        activity.finish()
        val again = openLists(signUp = false)
        assertEquals(listOf("Bravo", "Charlie", "Alpha"), storedLists().map { it.title })
        // On the relaunch only the first card, Bravo, is on screen.
        assertEquals(listOf("Bravo"), again.shown().map { it.text.toString() })
        again.assertCardWhole("Bravo")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun inFullScreenALongListScrollsItsLastRowsClearOfTheToolbar() {
        val activity = openLists()
        activity.addList("Chores")
        (1..7).forEach { createAction("Chore $it", null, storedLists().single().identifier) }
        // In edit mode the toolbar's Done stands clear of the tabs.
        tap(activity.findViewById(R.id.listsEditButton))
        activity.settle()
        Screenshots.capture(activity, File("target/screenshots/lists-edit.png"))
        // The Done button's right edge must not pass the tab container's left edge.
        assertTrue(activity.findViewById<View>(R.id.exitEditListsButton).right <= activity.findViewById<View>(R.id.tabLayoutContainer).left)
        tap(activity.findViewById(R.id.exitEditListsButton))
        activity.settle()
        tap((activity.shown().single().parent as View).findViewById(R.id.listFullScreenButton))
        activity.settle()
        val list = (activity.shown().single().parent as View).findViewById<RecyclerView>(R.id.list)
        repeat(3) {
            val at = IntArray(2).also { list.getLocationInWindow(it) }
            // Each press lands 80 % of the way down the list, and settling after each lets the
            // list move before the next.
            list.rootView.press(at[0] + list.width / 2f, at[1] + list.height * 0.8f, 600f)
            activity.settle()
        }
        Screenshots.capture(activity, File("target/screenshots/lists-full-screen-end.png"))
        // The last laid-out child is the add row at the end of the list.
        val add = (0 until list.childCount).map { list.getChildAt(it) }.last()
        val toolbarTop = IntArray(2).also { activity.findViewById<View>(R.id.toolbar).getLocationInWindow(it) }[1]
        // Its bottom must be at or above the toolbar's top, so the toolbar does not cover it.
        assertTrue(IntArray(2).also { add.getLocationInWindow(it) }[1] + add.height <= toolbarTop)
        tap(add)
        // Tapping it opens the create container.
        waitFor { activity.findViewById<View>(R.id.createContainer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.createContainer).visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun withEdgeSwipeOnAFullScreenListTakesATapJustPastItsSixteenDpEdgeStrip() {
        val activity = openLists()
        // Sets the lists edge setting to 1 in this activity's preferences.
        putPreferenceInt(activity, listsEdgeSetting.id, 1)
        createList(ActionsList(titleUntyped = "Home", displayIndexUntyped = 1)).await()
        activity.lists().scrollToPosition(0)
        activity.settle()
        tap((activity.shown().first { it.text == "Home" }.parent as View).findViewById(R.id.listFullScreenButton))
        activity.settle()
        val title = activity.shown().first { it.text == "Home" }
        val at = IntArray(2).also { title.getLocationInWindow(it) }
        // 20 dp from the left edge: inside the title, outside the 16 dp strip
        val x = 20 * activity.resources.displayMetrics.density
        // The title starts left of x, so x falls inside it.
        assertTrue("title from ${at[0]}", at[0] < x)
        val (now, y) = SystemClock.uptimeMillis() to at[1] + title.height / 2f
        // Down and up at x, at the title's vertical middle, sent straight to the decor view.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, it, x, y, 0)) }
        waitFor { activity.supportFragmentManager.fragments.any { it is ListDetailsDialogFragment } }
        // The tap reaches the title and opens its details instead of being taken by the edge
        // strip.
        assertTrue(activity.supportFragmentManager.fragments.any { it is ListDetailsDialogFragment })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aColouredListsDetailsSheetShowsDoneOnTheListsColour() {
        val activity = openLists()
        // The list has its theme from creation.
        createList(ActionsList(titleUntyped = "Home", displayIndexUntyped = 1, themeIdUntyped = "Sunflower Yellow")).await()
        activity.lists().scrollToPosition(0)
        activity.settle()
        tap((activity.shown().first { it.text == "Home" }.parent as View).findViewById(R.id.listFullScreenButton))
        activity.settle()
        // Tapping the title in full screen opens the details sheet.
        tap(activity.shown().first { it.text == "Home" })
        waitFor { activity.supportFragmentManager.fragments.any { it is ListDetailsDialogFragment } }
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ListDetailsDialogFragment>().first().requireDialog().window!!.decorView
        // The sheet is drawn into a bitmap of its own size, so its window coordinates index that
        // bitmap directly.
        val shot = Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888).also { sheet.draw(Canvas(it)) }
        val done = sheet.findViewById<Button>(R.id.buttonDown)
        val at = IntArray(2).also { done.getLocationInWindow(it) }

        // DONE, in the list's text colour, stands on the list's own colour as the title does
        val behind = shot.getPixel(at[0] + 8, at[1] + done.height / 2)
        // The pixel 8 px into Done at mid height must be the theme's background colour.
        assertEquals(THEME_COLOR_MAP.getValue("Sunflower Yellow").backgroundColor, behind)
    }

    @Test
    fun insideAListItsActionsShowAndCanBeTappedAddedToAndReordered() {
        val home = newList("Home", 1)
        createAction("Paint door", null, home.identifier)
        createAction("Fix tap", null, home.identifier)
        createAction("Elsewhere", null)
        val card = hostPage<CustomListCardView>(R.layout.list_card_view_custom)
        // The card shows one list's actions, chosen by id.
        card.setListId(home.identifier)
        val list = card.findViewById<RecyclerView>(R.id.list)
        list.waitForRow("Fix tap")
        // Only this list's two actions appear, in creation order, followed by the add row;
        // Elsewhere belongs to no list.
        assertEquals(listOf("Paint door", "Fix tap", "+ Add action"), list.rows())

        var tapped: ListItem? = null
        var addTo: ActionsList? = null
        card.onItemClickListener = { _, item -> tapped = item }
        card.onAddActionItemClickListener = { addTo = it }
        list.holderOf("Fix tap").itemView.findViewById<View>(R.id.cardView).performClick()
        // The add row's item has an empty title, so holderOf finds it by an empty string even
        // though the row shows + Add action.
        list.holderOf("").itemView.findViewById<View>(R.id.cardView).performClick()
        assertEquals("Fix tap", tapped?.title)
        // The add row reports the list it belongs to.
        assertEquals(home.identifier, addTo?.identifier)

        val callback = list.touchCallback
        val fix = list.holderOf("Fix tap")
        callback.onSelectedChanged(fix, ItemTouchHelper.ACTION_STATE_DRAG)
        // Dragging Fix tap onto Paint door's holder puts it first; the new order is stored and
        // shown.
        callback.onMove(list, fix, list.holderOf("Paint door"))
        callback.clearView(list, fix)
        waitFor { list.rows().take(2) == listOf("Fix tap", "Paint door") }
        assertEquals(listOf("Fix tap", "Paint door", "+ Add action"), list.rows())
    }
}

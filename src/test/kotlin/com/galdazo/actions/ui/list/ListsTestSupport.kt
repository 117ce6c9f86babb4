/*
 * Shared helpers for the list tests: they sign in a fresh user, create and read actions and lists
 * through the app's own sync streams, host a page in a plain activity and read or drive its
 * RecyclerView. Everything asynchronous is settled by waitFor, which alternates advancing the
 * paused main looper with short real sleeps, so callers act, then waitFor a condition on the store
 * or the rows, then assert. The touch helpers reach the list's ItemTouchHelper callback by
 * reflection and call it directly, so swipes and drags need no touch events.
 */
package com.galdazo.actions.ui.list

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Due
import com.galdazo.actions.sync.actionsConnectableFlowable
import com.galdazo.actions.sync.listsConnectableFlowable
import com.galdazo.actions.ui.create.ActionCreator
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.Maybe
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.threeten.bp.LocalDate
import java.time.Duration
import java.util.TimeZone

/** Lets the main thread and the background schedulers run until done holds (at most timeoutMs). */
internal fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
    // waitFor returns silently once the deadline passes, so callers assert afterwards to turn a
    // timeout into a failure.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each round runs 20 ms of main-thread work in virtual time, then sleeps 10 ms of real
        // time so background threads can progress; the default 5000 ms allows a few hundred
        // rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(10)
    }
}

/** A new anonymous user, so each test starts with no actions and no lists (once the streams follow). */
internal fun signInFreshUser(): String {
    val auth = FirebaseAuth.getInstance()
    auth.signOut()
    auth.signInAnonymously()
    // The wait also covers the streams switching to the new user, which is when they report empty.
    waitFor { auth.currentUser != null && storedActions().isEmpty() && storedLists().isEmpty() }
    return auth.currentUser!!.uid
}

internal fun storedLists(): List<ActionsList> {
    var lists: List<ActionsList>? = null
    // take(1) reads the current value once; the result is sorted by display index, the order the
    // lists page shows.
    listsConnectableFlowable.take(1).subscribe { lists = it }
    waitFor { lists != null }
    return lists!!.sortedBy { it.displayIndex }
}

internal fun <T> Maybe<T>.await(): T {
    var result: T? = null
    // A Maybe that completes empty leaves result null, so the wait times out and the !! below
    // throws.
    subscribe { result = it }
    waitFor { result != null }
    return result!!
}

/** Creates an action through the app's create path, due on the given date (or undated). */
internal fun createAction(title: String, due: LocalDate? = LocalDate.now(), list: String = ""): Action {
    val created = ActionCreator.create(Action(titleUntyped = title, listUntyped = list,
            dueUntyped = due?.let { Due(it, TimeZone.getDefault()) })).await()
    waitFor { storedAction(created.identifier) != null }
    return created
}

internal fun storedActions(): List<Action> {
    var actions: List<Action>? = null
    actionsConnectableFlowable.take(1).subscribe { actions = it }
    waitFor { actions != null }
    return actions!!
}

internal fun storedAction(id: String): Action? = storedActions().firstOrNull { it.identifier == id }

/** Inflates a page layout into a plain activity, as the pager does. */
internal fun <T : View> hostPage(layout: Int): T {
    // Frames then come only as waitFor/idleFor advance the clock, so animations (the undo countdown) keep real time.
    ShadowChoreographer.setPaused(true)
    // A fresh activity on every call; the page is added at 1080 by 1920 px, and one waitFor round
    // lets it attach and start loading.
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val root = FrameLayout(activity)
    activity.setContentView(root)
    @Suppress("UNCHECKED_CAST")
    val page = activity.layoutInflater.inflate(layout, root, false) as T
    root.addView(page, ViewGroup.LayoutParams(1080, 1920))
    waitFor { true }
    return page
}

/** Lays the list out at once and gives the texts of its visible rows, in order. */
internal fun RecyclerView.rows(): List<String> {
    // An 8000 px tall layout binds every row of a modest list at once, including rows a real
    // screen would not show.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 8000)
    // Rows with none of the three text views give an empty string.
    return (0 until childCount).map { i ->
        val row = getChildAt(i)
        (row.findViewById<TextView>(ViewIds.title) ?: row.findViewById<TextView>(ViewIds.eventTitle)
                ?: row.findViewById<TextView>(ViewIds.textAddNewAction))?.text?.toString() ?: ""
    }
}

internal fun RecyclerView.waitForRow(text: String) = waitFor { rows().contains(text) }

internal fun RecyclerView.holderOf(text: String): RecyclerView.ViewHolder {
    // Laying out first makes sure a holder exists for the index; this throws if no item has that
    // title.
    rows()
    val index = (adapter as ActionListAdapter).items.indexOfFirst { it.title == text }
    return findViewHolderForAdapterPosition(index)!!
}

/** The list's own swipe and drag callback, as ItemTouchHelper drives it. */
internal val RecyclerView.touchCallback: ItemTouchHelper.Callback
    get() {
        // ItemTouchHelper attaches itself as an item decoration, which is how it is found; its
        // callback is then read from the private field by reflection.
        val helper = (0 until itemDecorationCount).map { getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        return ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    }

/** Swipes a row as far as dX, then lets go. */
internal fun RecyclerView.swipe(holder: RecyclerView.ViewHolder, dX: Float) {
    val callback = touchCallback
    // Select, draw at dX, swipe to START for a negative dX or END otherwise, then clear, in the
    // order ItemTouchHelper drives a real swipe; onChildDraw gives the callback the distance
    // before onSwiped.
    callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_SWIPE)
    callback.onChildDraw(android.graphics.Canvas(), this, holder, dX, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true)
    callback.onSwiped(holder, if (dX < 0) ItemTouchHelper.START else ItemTouchHelper.END)
    callback.clearView(this, holder)
}

/*
 * Provides a card view that hosts a RecyclerView of actions. It wires an ActionListAdapter to the
 * diff stream, move persistence and swipe handling that subclasses supply. Setup runs once, on
 * first attach: it installs the adapter, spacing decoration, width and scroll reporting, theme
 * updates and the undo pipeline. Item clicks, swipes and scrolls go to optional listeners, while
 * calendar event clicks open the event through the system calendar provider.
 */
package com.galdazo.actions.ui.list

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Theme
import com.galdazo.actions.sync.ThemePreferences.getThemeByName
import com.galdazo.actions.sync.ThemePreferences.observeDarkModeTheme
import com.galdazo.actions.ui.views.ActionType
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import kotlin.reflect.KFunction1

abstract class ActionListView(context: Context, attrs: AttributeSet?) : CardView(context, attrs) {

    /**
     * Carries undo, finalise and deletion requests. swipeAction captures this subject at
     * construction, so reassigning it later leaves the swipe handler publishing to the old one. As
     * a PublishSubject, it drops anything sent before setupList subscribes.
     */
    var undoPubSub: PublishSubject<Pair<ActionType, Maybe<Action>>> = PublishSubject.create()

    /**
     * Source of theme names, replaceable by subclasses; setupList maps each name through
     * getThemeByName and applies the result.
     */
    protected var themeOnceAndStream: KFunction1<Context, Flowable<String>> = ::observeDarkModeTheme

    protected var initialised = false

    abstract val diffOnceAndStream: (List<ListItem>) -> Flowable<ListItemsDiff>
    open val persistMove: (MoveEvent) -> Action? = ::reschedule
    open val swipeAction: (SwipeEvent) -> Unit = swipeHandler(undoPubSub)

    var onItemClickListener: ((v: ActionListView, item: ListItem) -> Unit)? = null
    var onAddActionItemClickListener: ((v: ActionsList?) -> Unit)? = null
    var onScheduleSwipedListener: ((item: ListItem) -> Unit)? = null
    var onScrollChanged: ((scrollTop: Int) -> Unit)? = null

    /**
     * Requires setupList to have installed an ActionListAdapter; before that, the adapter is null
     * and the cast throws.
     */
    fun notifyActionChanged(action: Action, isVisible: Boolean) {
        (this.findViewById<RecyclerView>(ViewIds.list).adapter as ActionListAdapter).notifyActionChanged(action, isVisible)
    }

    open fun findCachedView(id: Int): View? = findViewById(id)

    abstract fun setInteractive(interactive: Boolean)

    abstract fun applyTheme(theme: Theme)

    protected open val isMasterList = true

    protected open fun createAdapter() = ActionListAdapter(diffOnceAndStream, persistMove, swipeAction, isMasterList).apply {
        itemEventListener = object : ActionListAdapter.ItemEventListener {
            override fun onItemClicked(item: ListItem) {
                onItemClickListener?.invoke(this@ActionListView, item)
            }

            override fun onItemSwiped(item: ListItem) {
                onScheduleSwipedListener?.invoke(item)
            }

            override fun onEventClicked(event: ListEvent) {
                // Appends the event id to the calendar Events content URI, so ACTION_VIEW targets
                // that single event.
                val uri: Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id)
                val intent = Intent(Intent.ACTION_VIEW)
                        .setData(uri)
                // NEW_TASK lets the activity start even when the view's context is not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(context, intent, null)
            }
        }
    }

    protected open fun setupList() {
        findViewById<RecyclerView>(ViewIds.list).adapter = createAdapter()

        // Add section spacing decoration
        findViewById<RecyclerView>(ViewIds.list).addItemDecoration(
            SectionSpacingDecoration(resources.displayMetrics.density)
        )

        // Hands the current list width to the adapter after every global layout pass, so width
        // changes reach it.
        findViewById<RecyclerView>(ViewIds.list).viewTreeObserver.addOnGlobalLayoutListener {
            (findViewById<RecyclerView>(ViewIds.list).adapter as ActionListAdapter).setListWidth(findViewById<RecyclerView>(ViewIds.list).width)
        }

        findViewById<RecyclerView>(ViewIds.list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reports the absolute vertical scroll offset rather than the per-call dy delta.
                onScrollChanged?.invoke(findViewById<RecyclerView>(ViewIds.list).computeVerticalScrollOffset())
            }
        })

        themeOnceAndStream(context)
                .map(::getThemeByName)
                .subscribe {
                    applyTheme(it)
                }.addTo(disposables)

        // Drops deletion requests that carry the Maybe.empty() instance; undo and finalise
        // requests always pass.
        undoPubSub.filter { it.first != ActionType.DELETION || it.second != Maybe.empty<Action>() }
                .flatMap { pair ->
                    when (pair.first) {
                        ActionType.UNDO -> undoObservable()
                        ActionType.FINALISE -> finaliseDeleteObservable()
                        // Blocks the emitting thread until the Maybe yields its action; toSingle
                        // errors if the Maybe completes without a value.
                        ActionType.DELETION -> deleteObservable(pair.second.toSingle().blockingGet())
                    }
                }
                .subscribe {
                    Log.d("UNDO SUBSCRIBE", it.toString())
                }.addTo(disposables)
    }

    private val disposables = CompositeDisposable()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Prevents a reattach from running setup again, which would add another decoration, more
        // listeners and duplicate subscriptions.
        if (!initialised) {
            setupList()
        }
        initialised = true
    }
}

/*
 * Drives one list card from a stream of list ids. setListId feeds a replayed, de-duplicated id
 * stream. setupList switches that stream to the list's contents and binds title, colours and
 * buttons on the main thread, and the same stream also feeds the row diff. Theme and mode are
 * stored, so bindList can redraw from list values with theme fallbacks whenever either one
 * changes.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Theme
import com.galdazo.actions.model.color
import com.galdazo.actions.model.textColor
import com.galdazo.actions.model.uiColor
import com.galdazo.actions.ui.lists.ListsConstraintLayout.Mode
import com.galdazo.actions.ui.lists.modeFlowable
import com.galdazo.actions.ui.views.UndoButton
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.flowables.ConnectableFlowable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

/**
 * Card of one custom list: its actions, title and colour; or, for the last card, the new-list
 * entry. A deleted list ends its stream; the card then goes with it.
 */
open class CustomListCardView(context: Context, attrs: AttributeSet?) : ActionListView(context, attrs) {

    /**
     * Null until the first list arrives, and always null on the add card; applyMode, bindList and
     * the empty-state check all test it.
     */
    var actionsList: ActionsList? = null

    protected val listPublisher: PublishSubject<String> = PublishSubject.create()
    /**
     * Connected at construction and replaying the last id, so an id set before setupList
     * subscribes is still delivered; a repeat of the same id is dropped. Must be declared after
     * listPublisher and before diffOnceAndStream, which read it during initialisation.
     */
    protected val connectableList: ConnectableFlowable<String> =
            listPublisher.toFlowable(BackpressureStrategy.LATEST).distinctUntilChanged().replay(1).apply { connect() }
    private val listDisposables = CompositeDisposable()
    private var theme: Theme? = null
    private var mode = Mode.SELECT

    override val diffOnceAndStream: (List<ListItem>) -> Flowable<ListItemsDiff> =
            listToFlowMapper(fromFlow = connectableList, stateFlow = themeOnceAndStream(context))

    override val persistMove: (MoveEvent) -> Action? = ::reorderAction

    /**
     * A card showing a list shows its rows; the new-list card shows the add entry instead.
     */
    fun setListId(id: String?) {
        // A null id leaves the card's current visibility untouched.
        if (id == null) return
        showList(true)
        listPublisher.onNext(id)
    }

    fun showAddList(forAdapter: Boolean, showPlaceholder: Boolean) {
        showList(false)
        findViewById<View>(ViewIds.descriptionTextView).visibility = if (showPlaceholder) View.VISIBLE else View.INVISIBLE
        // The adapter's add card has no list to open, colour or delete.
        if (forAdapter) {
            listOf(ViewIds.listFullScreenButton, ViewIds.listsExitFullScreenButton, ViewIds.listDeleteButton,
                    ViewIds.changeListColorButton).forEach { findViewById<View>(it).visibility = View.GONE }
        }
    }

    private fun showList(show: Boolean) {
        val listVisibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(ViewIds.list).visibility = listVisibility
        findViewById<View>(ViewIds.listDetailsButton).visibility = listVisibility
        findViewById<View>(ViewIds.listAddLayout).visibility = if (show) View.GONE else View.VISIBLE
    }

    override val isMasterList = false

    override fun createAdapter() = super.createAdapter().apply {
        addListener(object : ActionListAdapter.ActionListAdapterListener {
            override fun onCellClick() {
                onAddActionItemClickListener?.invoke(actionsList)
            }

            override fun onListChanged(result: Int) {
                // A result of 0 shows the empty state only for a real list, never on the add card.
                findViewById<View>(ViewIds.noActionsParent).visibility =
                        if (result == 0 && actionsList != null) View.VISIBLE else View.GONE
            }
        })
    }

    override fun setupList() {
        super.setupList()
        findViewById<UndoButton>(ViewIds.undoButton).setUndoListener(undoPubSub)
        // switchMap drops the previous list's subscription when a new id arrives, so only the
        // current list binds; views are touched only after the move to the main thread. An error
        // goes to IgnoreErrorConsumer and, as in any Rx chain, ends this subscription.
        connectableList.switchMap(::actionsListStream)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    actionsList = it
                    bindList()
                }, IgnoreErrorConsumer).addTo(listDisposables)
        modeFlowable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(::applyMode).addTo(listDisposables)
    }

    private fun applyMode(mode: Mode) {
        // Stored before the null check so bindList can reapply it once a list arrives. Example:
        // FULL_SCREEN shows the exit and colour buttons and hides the full-screen and delete
        // buttons; EDIT shows only delete.
        this.mode = mode
        if (actionsList == null) return
        fun show(id: Int, visible: Boolean) {
            findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        }
        show(ViewIds.listFullScreenButton, mode == Mode.SELECT)
        show(ViewIds.listsExitFullScreenButton, mode == Mode.FULL_SCREEN)
        show(ViewIds.changeListColorButton, mode == Mode.FULL_SCREEN)
        show(ViewIds.listDeleteButton, mode == Mode.EDIT)
    }

    private fun bindList() {
        val list = actionsList ?: return
        // List colours win over the theme; if both are null the current text colour and tints are
        // left as they are.
        val textColor = list.textColor ?: theme?.textColor
        findViewById<TextView>(ViewIds.listDetailsButton).apply {
            text = list.title
            textColor?.let { setTextColor(it) }
        }
        (list.color ?: theme?.backgroundColor)?.let { setCardBackgroundColor(it) }
        listOf(ViewIds.listsExitFullScreenButton, ViewIds.listDeleteButton, ViewIds.changeListColorButton).forEach { id ->
            textColor?.let { findViewById<ImageButton>(id).setColorFilter(it) }
        }
        (list.uiColor ?: theme?.uiColor)?.let { ui ->
            findViewById<UndoButton>(ViewIds.undoButton).setColors(ui, list.color ?: ui)
        }
        // Re-run because applyMode skipped the buttons while the list was still null.
        applyMode(mode)
    }

    override fun applyTheme(theme: Theme) {
        this.theme = theme
        // bindList returns early without a list, so the add card gets its background here.
        if (actionsList == null) {
            setCardBackgroundColor(theme.backgroundColor)
        }
        bindList()
    }

    override fun setInteractive(interactive: Boolean) {}
}

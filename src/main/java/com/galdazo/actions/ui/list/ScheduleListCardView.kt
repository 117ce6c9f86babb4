/*
 * Card view for the schedule list. It works like the logbook card, but its diff stream also takes
 * calendar events from loadEvents alongside the theme, and it builds items with the schedule tips
 * mapper. The undo button is found through the same per-view cache. It is themed, shifted by
 * interactivity, and bound to the undo publisher after base setup.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.ViewIds
import com.galdazo.actions.calendar.ActionRowItem
import com.galdazo.actions.calendar.loadEvents
import com.galdazo.actions.model.Actions
import com.galdazo.actions.model.Theme
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.views.UndoButton
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.util.getAppContext
import io.reactivex.Flowable

class ScheduleListCardView(context : Context, attrs : AttributeSet)
    : ActionListView(context, attrs) {

    /**
     * Lazily created map from view id to view. Null results are stored but read back as null, so
     * missing views are searched for again.
     */
    private var viewCache : HashMap<Int, View?>? = null

    override val diffOnceAndStream : (List<ListItem>) -> Flowable<ListItemsDiff> = { items ->
        scheduleListFlow(items,
                themeStream = themeOnceAndStream(context),
                eventsStream = loadEvents(context),
                itemsMapper = createScheduleTipsMapper(context))
    }

    override fun findCachedView(id: Int) : View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!!.get(id)
        if (cachedView == null) {
            cachedView = findViewById<View>(id)
            viewCache!!.put(id, cachedView)
        }
        return cachedView
    }

    override fun applyTheme(theme : Theme) {
        val undoButton = findCachedView(ViewIds.undoButton) as UndoButton
        undoButton.setColors(theme.uiColor,
                theme.backgroundColor)
    }

    override fun setInteractive(interactive: Boolean) {
        val undoButton = findCachedView(ViewIds.undoButton) as UndoButton
        val undoParams = undoButton.getLayoutParams() as ConstraintLayout.LayoutParams
        if (interactive) {
            // Uses an 82dp right margin when interactive, and the undo_horizontal_margin dimension
            // otherwise.
            undoParams.rightMargin = DimensionUtils.dpToPx(getAppContext(), 82.0f)
        } else {
            undoParams.rightMargin = resources.getDimension(R.dimen.undo_horizontal_margin).toInt()
        }
        // Reassigning the params makes the view pick up the changed margin.
        findCachedView(ViewIds.undoButton)!!.layoutParams = undoParams
    }

    override fun setupList() {
        super.setupList()
        val undoButton = findCachedView(ViewIds.undoButton) as UndoButton
        undoButton.setUndoListener(undoPubSub)
    }
}

/**
 * Maps the arguments onto actionsFlow: the theme stream becomes title and the events become rows.
 */
private fun scheduleListFlow(items: List<ListItem>, themeStream: Flowable<String>, eventsStream: Flowable<List<ActionRowItem>>,
                             itemsMapper: (Actions) -> List<IndexedListItem>) =
        actionsFlow(items, title = themeStream, rows = eventsStream, actionsToItems = itemsMapper)

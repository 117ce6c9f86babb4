/*
 * Card view for search results. Its diff stream comes from searchResults with the theme stream,
 * and moves yield no action. It builds its own adapter in search-list mode, which forwards item
 * clicks and swipes to the view's listeners. Theme changes are ignored and the undo button keeps
 * the dark theme colors. The class is declared open, so it can be subclassed.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.ViewIds
import com.galdazo.actions.search.searchResults
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.DARK_THEME
import com.galdazo.actions.model.Theme
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.views.UndoButton
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.util.getAppContext
import io.reactivex.Flowable

open class SearchListCardView(context : Context, attrs : AttributeSet)
    : ActionListView(context, attrs) {

    private var viewCache : HashMap<Int, View?>? = null

    override val diffOnceAndStream : (List<ListItem>) -> Flowable<ListItemsDiff> = { items ->
        searchResults(items, themeOnceAndStream(context))
    }

    // moves are not persisted in the search list
    override val persistMove : (MoveEvent) -> Action? = { _ ->
        null
    }

    /**
     * Same lazy cache as the other list cards: ids map to found views, and a null result is looked
     * up again on the next call.
     */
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
        // no theme color set for search list
    }

    override fun setInteractive(interactive: Boolean) {
        val undoButton = findCachedView(ViewIds.undoButton) as UndoButton
        val undoParams = undoButton.getLayoutParams() as ConstraintLayout.LayoutParams
        if (interactive) {
            undoParams.rightMargin = DimensionUtils.dpToPx(getAppContext(), 82.0f)
        } else {
            undoParams.rightMargin = resources.getDimension(R.dimen.undo_horizontal_margin).toInt()
        }
        // Reassigning the params applies the margin chosen above: 82dp when interactive, otherwise
        // undo_horizontal_margin.
        findCachedView(ViewIds.undoButton)!!.layoutParams = undoParams
    }

    override fun createAdapter(): ActionListAdapter {
        val adapter = ActionListAdapter(diffOnceAndStream,
                persistMove,
                swipeAction,
                true,
                ListMode.SEARCH_LIST)
        // Event clicks are ignored. Item clicks pass this view and the item, while swipes pass
        // only the item. Either call is skipped when its listener is null.
        adapter.itemEventListener = object : ActionListAdapter.ItemEventListener {

            override fun onEventClicked(event : ListEvent) {}

            override fun onItemClicked(item : ListItem) {
                onItemClickListener?.invoke(this@SearchListCardView, item)
            }

            override fun onItemSwiped(item : ListItem) {
                onScheduleSwipedListener?.invoke(item)
            }
        }
        return adapter
    }

    override fun setupList() {
        super.setupList()
        val undoButton = findCachedView(ViewIds.undoButton) as UndoButton
        undoButton.setUndoListener(undoPubSub)
        // The colors are set once here, since applyTheme does nothing in this view.
        undoButton.setColors(DARK_THEME.uiColor, DARK_THEME.backgroundColor)
    }
}

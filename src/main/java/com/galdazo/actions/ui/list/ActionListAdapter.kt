/*
 * Shows a list card's rows and turns drags and swipes into changes. Attaching creates the
 * ItemTouchHelper with SwipeCallback. It subscribes to the colour and reverse-swipe flags and
 * starts the diff stream, which replaces items and dispatches each diff. A drag pauses the stream
 * from its start until clearView, while onMove reorders items locally. A swipe resolves its side
 * in onChildDraw into lastAction, and onSwiped acts on it. Detaching stops the stream and the flag
 * subscriptions.
 */
package com.galdazo.actions.ui.list

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.cardColor
import com.galdazo.actions.model.cardTextColor
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences.getThemeByName
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionLeft
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionNone
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

/**
 * Rows of a list card: title and tip, section headings, calendar events, actions and the add cell.
 * Rows follow diffOnceAndStream; while a row is dragged the stream is paused and each step is
 * persisted through persistMove. The complete side of a swipe completes or un-completes, the other
 * side reschedules an open action and deletes a completed one.
 */
open class ActionListAdapter(
    private val diffOnceAndStream: (List<ListItem>) -> Flowable<ListItemsDiff>,
    private val persistMove: (MoveEvent) -> Action?,
    private val swipeAction: (SwipeEvent) -> Unit,
    private val isMasterList: Boolean,
    private val mode: ListMode = ListMode.STANDARD
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Header clicks, reschedule swipes and calendar event clicks go to the host through this
     * listener.
     */
    interface ItemEventListener {
        fun onItemClicked(item: ListItem)
        fun onItemSwiped(item: ListItem)
        fun onEventClicked(event: ListEvent)
    }

    /**
     * Empty defaults let a host implement only the callbacks it needs.
     */
    interface ActionListAdapterListener {
        fun onListChanged() {}
        fun onListChanged(result: Int) {}
        fun onCellClick() {}
    }

    /**
     * Changed only by the diff stream, onMove, hideTip and notifyActionChanged.
     */
    var items: List<ListItem> = emptyList()
        private set
    var itemEventListener: ItemEventListener? = null
    var listener: ActionListAdapterListener? = null
        private set

    /**
     * Created in onAttachedToRecyclerView; reading it before attachment throws.
     */
    protected lateinit var itemTouchHelper: ItemTouchHelper
    protected var recyclerView: RecyclerView? = null
    /**
     * 1 until setupRecyclerView reads the display metrics; used to turn TAP_THRESHOLD_DP into
     * pixels.
     */
    protected var density = 1f

    /**
     * 0 until setListWidth is called. While it is 0, swipe progress is not scaled and the swipe
     * threshold passed to the resolver is 0.
     */
    private var listWidth = 0
    /**
     * coloured follows the colour flag stream, and reversed is handed to the swipe resolver.
     */
    private var coloured = false
    private var reversed = false
    /**
     * Kept apart from disposables so the list stream can be paused and resumed on its own.
     */
    private var updateSubscription: Disposable? = null
    private val disposables = CompositeDisposable()

    fun addListener(listener: ActionListAdapterListener) {
        this.listener = listener
    }

    fun setListWidth(width: Int) {
        listWidth = width
    }

    /**
     * Shows a changed action at once, before the list stream brings it.
     */
    fun notifyActionChanged(action: Action, rebindAllVisible: Boolean) {
        // Only the first row holding the action is replaced. rebindAllVisible rebinds every row
        // even when no row matched.
        val index = items.indexOfFirst { it.action?.identifier == action.identifier }
        if (index >= 0) {
            items = items.toMutableList().also { it[index] = it[index].copy(action = action) }
        }
        if (rebindAllVisible) {
            notifyItemRangeChanged(0, items.size)
        } else if (index >= 0) {
            notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The view type is the ListItemType ordinal, which onCreateViewHolder matches against.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Each attachment gets a new helper with a fresh SwipeCallback.
        itemTouchHelper = ItemTouchHelper(SwipeCallback())
        itemTouchHelper.attachToRecyclerView(recyclerView)
        setupRecyclerView(recyclerView)
    }

    open fun setupRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        density = recyclerView.resources.displayMetrics.density
        // Search lists read their own colour flag.
        val colouredActions = if (mode == ListMode.SEARCH_LIST) SearchColouredActionsFunction else ColouredActionsFunction
        colouredActions(recyclerView.context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    coloured = it
                    // A colour change affects every card, so all rows are rebound.
                    notifyItemRangeChanged(0, items.size)
                }, IgnoreErrorConsumer).addTo(disposables)
        ReverseSwipesFlagFunction(recyclerView.context)
                .subscribe(Consumer { reversed = it }, IgnoreErrorConsumer).addTo(disposables)
        setAutoUpdate(true)
    }

    /**
     * clear rather than dispose keeps disposables usable for a later reattach.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        setAutoUpdate(false)
        disposables.clear()
        this.recyclerView = null
    }

    private fun setAutoUpdate(shouldUpdate: Boolean) {
        // The old subscription is always disposed first, so only one stream ever writes items.
        updateSubscription?.dispose()
        // Seeded with the rows shown, so the first diff is made against them.
        updateSubscription = if (shouldUpdate) diffOnceAndStream(items).subscribe {
            // items is replaced before the diff is dispatched, so rows bound during dispatch read
            // the new list.
            items = it.listItems
            it.diff.dispatchUpdatesTo(this)
            listener?.onListChanged()
            listener?.onListChanged(items.size)
        } else null
    }

    /**
     * TITLE and DESCRIPTION share the heading layout with SECTION_HEADING but bind through
     * ItemViewHolder; unknown types get an empty view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ListItemType.TITLE.ordinal, ListItemType.DESCRIPTION.ordinal ->
                ItemViewHolder(inflater.inflate(R.layout.list_section_header_item, parent, false))
            ListItemType.SECTION_HEADING.ordinal ->
                HeaderViewHolder(inflater.inflate(R.layout.list_section_header_item, parent, false))
            ListItemType.EVENT.ordinal ->
                EventViewHolder(inflater.inflate(R.layout.list_item_event, parent, false))
            ListItemType.ADD_ACTION.ordinal ->
                CardHolder(inflater.inflate(R.layout.list_item_add_action, parent, false))
            ListItemType.ACTION_COMPLETED.ordinal, ListItemType.ACTION_UNCOMPLETED.ordinal ->
                ActionViewHolder(inflater.inflate(R.layout.list_item, parent, false))
            else -> EmptyViewHolder(View(parent.context))
        }
    }

    /**
     * ActionViewHolder matches the SwipeViewHolder branch.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is SwipeViewHolder -> holder.bind(item)
            is ItemViewHolder -> holder.bind(item)
            is HeaderViewHolder -> holder.bind(item)
            is EventViewHolder -> holder.bind(item)
            is CardHolder -> holder.bind(item)
        }
    }

    /**
     * The tip's button hides the tip of the list it is in, and the row goes at once.
     */
    private fun hideTip(view: View, item: ListItem) {
        // The tip's title tells the logbook tip apart; any other tip hides the schedule tips.
        if (item.title == view.context.getString(R.string.logbook_tips)) {
            hideLogbookTips(view.context)
        } else {
            hideScheduleTips(view.context)
        }
        // indexOf uses data class equality, so a row whose contents changed since binding is not
        // found. The stream is paused while the row goes locally, then restarted seeded with the
        // shorter list, so its next diff does not put the row back from a stale base.
        val index = items.indexOf(item)
        if (index >= 0) {
            setAutoUpdate(false)
            items = items - item
            notifyItemRemoved(index)
            setAutoUpdate(true)
        }
    }

    /**
     * The card in contentView slides over overlayView and the two icons behind it.
     */
    open inner class SwipeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter: ActionListAdapter get() = this@ActionListAdapter
        /**
         * Null until the first bind; SwipeCallback reads it to decide drags and swipe outcomes.
         */
        var item: ListItem? = null
        val contentView: CardView = view.findViewById(ViewIds.cardView)
        val overlayView: View = view.findViewById(ViewIds.background)
        val backgroundIcon: ImageView = view.findViewById(ViewIds.leftIcon)
        val swipeIcon: ImageView = view.findViewById(ViewIds.rightIcon)
        private val titleView: TextView = view.findViewById(ViewIds.title)
        private val subtitleView: TextView = view.findViewById(ViewIds.subtitle)

        // pivot mode 0: bottom, 1: middle, 2: top
        var pivotMode = 0

        /**
         * Animates the icon scale through setSwipeProgress; clearView runs it from 1 to 0.2.
         */
        val animatorFactory: ((Float, Float) -> Animator)? = { from, to ->
            ValueAnimator.ofFloat(from, to).apply {
                addUpdateListener { setSwipeProgress(it.animatedValue as Float) }
            }
        }

        init {
            // The click listener gets the holder, so clicks act on whatever item is bound at the
            // time.
            contentView.setOnClickListener(ActionClickListener(view, this))
        }

        open fun bind(item: ListItem) {
            bindContent(item)
            bindIcons(item)
        }

        /**
         * translationX is reset because a recycled holder may still be offset from an earlier
         * swipe. With colours on, the action's own card colours are used, falling back to the
         * theme; the overlay at alpha 0.5 dims completed rows.
         */
        fun bindContent(item: ListItem) {
            this.item = item
            val theme = getThemeByName(item.defaultTheme)
            val action = item.action
            contentView.translationX = 0f
            contentView.setCardBackgroundColor(if (coloured) action?.cardColor ?: theme.actionCardColor else theme.actionCardColor)
            val textColor = if (coloured) action?.cardTextColor ?: theme.textColor else theme.textColor
            titleView.text = item.title
            titleView.setTextColor(textColor)
            // A master list shows each action's own list; a custom list is that list already.
            subtitleView.text = if (isMasterList) action?.actionsList?.title ?: "" else ""
            subtitleView.setTextColor(textColor)
            overlayView.setBackgroundColor(theme.backgroundColor)
            overlayView.alpha = if (item.type == ListItemType.ACTION_COMPLETED) 0.5f else 0f
        }

        /**
         * Restores the idle tick icon at rest scale 0.2, the size onChildDraw grows from.
         */
        fun bindIcons(item: ListItem) {
            swipeIcon.setImageResource(R.drawable.slide_icon_tick_off)
            listOf(backgroundIcon, swipeIcon).forEach { it.translationX = 0f }
            setSwipeProgress(0.2f)
        }

        fun setSwipeProgress(progress: Float) {
            listOf(backgroundIcon, swipeIcon).forEach {
                it.scaleX = progress
                it.scaleY = progress
            }
        }
    }

    inner class ActionViewHolder(view: View) : SwipeViewHolder(view)

    inner class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /** A section row's title and subtitle, in the item's theme colour. */
    open inner class TextRowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        protected val titleView: TextView = view.findViewById(ViewIds.title)
        protected val subtitleView: TextView = view.findViewById(ViewIds.subtitle)

        open fun bind(item: ListItem) {
            val theme = getThemeByName(item.defaultTheme)
            titleView.text = item.title
            subtitleView.text = item.subtitle
            titleView.setTextColor(theme.textColor)
            subtitleView.setTextColor(theme.textColor)
        }
    }

    /**
     * Only tip rows hide on subtitle tap; the listener is cleared otherwise because holders are
     * reused between title and tip rows.
     */
    inner class ItemViewHolder(view: View) : TextRowViewHolder(view) {
        override fun bind(item: ListItem) {
            super.bind(item)
            if (item.type == ListItemType.DESCRIPTION) {
                subtitleView.setOnClickListener { hideTip(it, item) }
            } else {
                subtitleView.setOnClickListener(null)
            }
        }
    }

    inner class HeaderViewHolder(view: View) : TextRowViewHolder(view) {
        override fun bind(item: ListItem) {
            super.bind(item)
            // A header dimmed during a drag may be rebound, so it is made active again.
            setActive(true)
            itemView.setOnClickListener { itemEventListener?.onItemClicked(item) }
        }

        fun setActive(active: Boolean) {
            itemView.alpha = if (active) 1f else 0.4f
        }
    }

    inner class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val timeView: TextView = view.findViewById(ViewIds.eventTime)
        private val indicatorView: ImageView = view.findViewById(ViewIds.eventIndicator)
        private val titleView: TextView = view.findViewById(ViewIds.eventTitle)

        fun bind(item: ListItem) {
            val theme = getThemeByName(item.defaultTheme)
            timeView.text = item.subtitle
            titleView.text = item.title
            timeView.setTextColor(theme.textColor)
            titleView.setTextColor(theme.textColor)
            item.event?.eventColor?.let { indicatorView.drawable.setTint(it) }
            itemView.setOnClickListener { item.event?.let { itemEventListener?.onEventClicked(it) } }
        }
    }

    inner class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter: ActionListAdapter get() = this@ActionListAdapter
        private val cardView: CardView = view.findViewById(ViewIds.cardView)
        private val textView: TextView = view.findViewById(ViewIds.textAddNewAction)

        init {
            // The listener gets the holder, so a tap on the add cell reaches this adapter.
            cardView.setOnClickListener(CellClickListener(view, this))
        }

        fun bind(item: ListItem) {
            val theme = getThemeByName(item.defaultTheme)
            cardView.setCardBackgroundColor(theme.actionCardColor)
            textView.setTextColor(theme.textColor)
        }
    }

    /**
     * lastAction is the side resolved while the finger is down, and onSwiped acts on it.
     * isDragging lets clearView resume the stream only after a drag, not after a swipe.
     */
    private inner class SwipeCallback : ItemTouchHelper.Callback() {
        private var lastAction: SwipeDirection = SwipeActionNone
        private var isDragging = false

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Rows that are not swipe rows get no movement at all. Every swipe row can be swiped
            // both ways, and swipeOutcome decides what that does.
            val item = (viewHolder as? SwipeViewHolder)?.item ?: return makeMovementFlags(0, 0)
            // Only open actions are dragged, and not among search results.
            val dragFlags = if (mode == ListMode.STANDARD && item.type == ListItemType.ACTION_UNCOMPLETED) {
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
            } else 0
            return makeMovementFlags(dragFlags, ItemTouchHelper.START or ItemTouchHelper.END)
        }

        /**
         * The share of the row width a swipe must pass; the same fraction sets where the icon
         * reaches full size.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = SWIPE_FRACTION

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // A new swipe starts with no side, so the side from the last swipe does not carry
            // over.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                lastAction = SwipeActionNone
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // The stream is paused so emissions cannot reorder rows under the finger during
                // the drag.
                isDragging = true
                setAutoUpdate(false)
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            // Either position is -1 while its holder is being removed, and such moves are refused.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // Nothing goes above the title row.
            if (from < 0 || to < 0 || items[to].type == ListItemType.TITLE) return false
            // items is reordered before the move is notified, so the moved rows rebind from the
            // new order.
            items = moveItems(items, from, to)
            notifyItemMoved(from, to)
            items.sectionActiveStates(to).forEach {
                (recyclerView.findViewHolderForAdapterPosition(it.position) as? HeaderViewHolder)?.setActive(it.active)
            }
            // The next step starts from the action as written.
            persistMove(MoveEvent(from, to, items))?.let { saved ->
                items = items.map { if (it.action?.identifier == saved.identifier) it.copy(action = saved) else it }
            }
            return true
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // Drags and other holders get the default drawing.
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || viewHolder !is SwipeViewHolder) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                return
            }
            // The card moves over the icons; the row itself stays.
            viewHolder.contentView.translationX = dX
            // Example: listWidth 1000 gives swipeWidth 300. dX of -150 gives 0.2 + 0.8 * 150 / 300
            // = 0.6, and any dX of 300 or more caps at 1.
            val swipeWidth = SWIPE_FRACTION * listWidth
            if (swipeWidth > 0) {
                viewHolder.setSwipeProgress(Math.min(1f, 0.2f + 0.8f * Math.abs(dX) / swipeWidth))
            }
            // A left swipe mirrors the icons to the right edge. With width 1000 and an icon from
            // 16 to 64, the offset is 920, putting the icon at 936 to 984, 16 px from the right.
            val iconOffset = if (dX < 0) {
                (viewHolder.itemView.width - viewHolder.swipeIcon.right - viewHolder.swipeIcon.left).toFloat()
            } else 0f
            listOf(viewHolder.backgroundIcon, viewHolder.swipeIcon).forEach { it.translationX = iconOffset }
            // After release the card animates on its own, and the side chosen while the finger was
            // down stays.
            if (!isCurrentlyActive) return
            // The tap threshold is converted to pixels, e.g. 8 dp at density 3 is 24 px.
            val action = SwipeDirection.SwipeActionResolver.resolve(dX, TAP_THRESHOLD_DP * density,
                    SWIPE_FRACTION * listWidth, reversed)
            // Work below runs only when the resolved side changes, not on every frame.
            if (action == lastAction) return
            lastAction = action
            // Posted, so it runs after this draw pass instead of during it.
            recyclerView.post(RecyclerRefreshRunnable(recyclerView))
            val item = viewHolder.item ?: return
            viewHolder.swipeIcon.setImageResource(when (swipeOutcome(item, action)) {
                SwipeAction.COMPLETE -> R.drawable.slide_complete
                SwipeAction.DELETE -> R.drawable.slide_delete
                SwipeAction.RESCHEDULE -> R.drawable.slide_reschedule
                SwipeAction.NONE -> R.drawable.slide_icon_tick_off
            })
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The outcome comes from lastAction, not from the direction reported by
            // ItemTouchHelper.
            val holder = viewHolder as? SwipeViewHolder ?: return
            val item = holder.item
            val action = item?.action
            if (item != null && action != null) {
                when (val outcome = swipeOutcome(item, lastAction)) {
                    // Complete and delete go to the caller. A reschedule is left to the host,
                    // which picks the new date.
                    SwipeAction.COMPLETE, SwipeAction.DELETE -> swipeAction(SwipeEvent(outcome, action))
                    SwipeAction.RESCHEDULE -> itemEventListener?.onItemSwiped(item)
                    SwipeAction.NONE -> {}
                }
            }
            // The row comes back; the list stream then moves or removes it.
            notifyItemChanged(holder.adapterPosition)
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // The card springs back over the icons, which shrink again.
            if (viewHolder is SwipeViewHolder) {
                createSpringAnimation(viewHolder.contentView, 0f,
                        SpringForce.DAMPING_RATIO_NO_BOUNCY, SpringForce.STIFFNESS_MEDIUM).start()
                viewHolder.animatorFactory?.invoke(1f, 0.2f)?.start()
            }
            // Ending a drag reactivates every visible header and restarts the stream, seeded with
            // the reordered rows.
            if (isDragging) {
                isDragging = false
                for (i in 0 until recyclerView.childCount) {
                    (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as? HeaderViewHolder)?.setActive(true)
                }
                setAutoUpdate(true)
            }
        }
    }

    companion object {
        private const val SWIPE_FRACTION = 0.3f
        private const val TAP_THRESHOLD_DP = 8f

        /**
         * The complete side completes or un-completes; the other side reschedules an open action
         * and deletes a completed one.
         */
        fun swipeOutcome(item: ListItem, side: SwipeDirection): SwipeAction = when {
            // Example: a swipe to the complete side on an open or completed action gives COMPLETE.
            // The other side gives DELETE on a completed action and RESCHEDULE on an open one, and
            // non-action rows always give NONE.
            side == SwipeActionNone || !item.type.isAction() -> SwipeAction.NONE
            side == SwipeActionLeft -> SwipeAction.COMPLETE
            item.type == ListItemType.ACTION_COMPLETED -> SwipeAction.DELETE
            else -> SwipeAction.RESCHEDULE
        }
    }
}

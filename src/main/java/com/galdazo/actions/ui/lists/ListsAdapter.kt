/*
 * Shows a RecyclerView of list cards built from a stream of diffs, lets the user drag cards to
 * reorder them, add a new list and open card actions through callback properties. While auto
 * update is on, each diff emitted by diffOnceAndStream replaces the item list and is dispatched to
 * the adapter. Dragging, full-screen mode and adding a list switch auto update off so the adapter
 * can edit its items itself, and the end of a drag or full-screen mode switches it back on.
 * CardViewHolder binds each ListsItem to a CustomListCardView, applies theme colors and routes its
 * buttons to the callbacks. SwipeCallback, attached through an ItemTouchHelper when the adapter
 * joins a RecyclerView, allows drags only in the modes the mode stream permits, removes the
 * new-list item when a drag starts and writes each position change through persistMove.
 */
package com.galdazo.actions.ui.lists

import android.graphics.Canvas
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.theme
import mu.KLogging
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.CustomListCardView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

/**
 * The three constructor functions supply the data side: diffOnceAndStream turns the current items
 * into a stream of diffs, persistMove writes one reorder step, and createActionsList stores a new
 * list, with an empty result treated as no list created.
 */
class ListsAdapter(
    private val diffOnceAndStream: (List<ListsItem>) -> Flowable<ListsItemsDiff>,
    private val persistMove: (MoveEvent) -> Maybe<ModelUpdate>,
    private val createActionsList: (ActionsList) -> Maybe<ActionsList>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced as a whole rather than edited in place; changes of size or order are followed by a
     * diff dispatch or a notify call so the RecyclerView's positions match this list.
     */
    private var items: List<ListsItem> = listOf()

    private val modeOnceAndStream: Flowable<ListsConstraintLayout.Mode> = modeFlowable
    /**
     * Written by the mode subscription in init and read by getMovementFlags, so a mode change
     * takes effect when the next drag begins.
     */
    var isDragEnabled: Boolean = false

    interface DragStateListener {
        fun onDragStateChanged(isDragging: Boolean)
    }

    /**
     * Callbacks for the host; each is optional, and a null one makes its tap do nothing beyond any
     * sound or haptic played first.
     */
    var onListSelected: ((ActionsList) -> Unit)? = null
    var onFullScreenToggle: ((Boolean, ListsItem) -> Unit)? = null
    var onDeleteClick: ((ListsItem) -> Unit)? = null
    var onDetailsClick: ((ActionsList?) -> Unit)? = null
    var onAddActionClick: ((ActionsList?) -> Unit)? = null
    var onActionItemClick: ((ActionListView, ListItem) -> Unit)? = null
    var onScheduleSwipe: ((ListItem) -> Unit)? = null
    var onColorClick: ((ActionsList?) -> Unit)? = null
    var dragStateListener: ListsAdapter.DragStateListener? = null

    private val disposables: CompositeDisposable = CompositeDisposable()
    private val swipeCallback = SwipeCallback()
    /**
     * Created in onAttachedToRecyclerView; reading it before the adapter is attached throws.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Kept so addNewList can scroll to the list it created; null until the adapter is attached.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * True exactly while auto update is on, because setAutoUpdate(false) nulls the subscription.
     */
    private fun hasUpdateSubscription(): Boolean {
        return updateSubscription != null
    }

    private fun isTouchDragging(): Boolean {
        return swipeCallback.isDragInProgress
    }

    /**
     * Declared before init so its null initializer has already run when init calls
     * setAutoUpdate(true); placed after init, it would overwrite the subscription init creates.
     */
    private var updateSubscription: Disposable? = null

    /**
     * Entering full screen stops auto update and leaving it restarts it, so no diff is applied
     * while a list is shown full screen.
     */
    var isFullScreen: Boolean by Delegates.observable(false) { _, _, newValue ->
        setAutoUpdate(!newValue)
    }

    /**
     * Auto update starts from the empty item list; each emitted diff then brings items up to date.
     */
    init {
        setAutoUpdate(true)
        modeOnceAndStream.subscribe {
            // Only allow dragging if in REORDER or SELECT mode.
            isDragEnabled = (it == ListsConstraintLayout.Mode.SELECT || it == ListsConstraintLayout.Mode.REORDER)
        }.addTo(disposables)
    }

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        // A new ItemTouchHelper is made on every attach, all sharing the one SwipeCallback.
        itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        //turn off "other list item updated" animations
        (recyclerView.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
    }

    /**
     * viewType is ignored: real lists and the new-list item use the same card layout and are told
     * apart in bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.list_card_view_custom,
                parent, false
            ) as CustomListCardView

        return CardViewHolder(view)
    }

    /**
     * Holders of any other type are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is CardViewHolder) {
            return
        }

        holder.bind(items[position])
    }

    /**
     * Turning on subscribes only when no subscription exists, so repeated calls do not stack
     * streams; turning off disposes and clears it, which is how hasUpdateSubscription tells the
     * two states apart.
     */
    fun setAutoUpdate(shouldUpdate: Boolean) {
        if (shouldUpdate) {
            logger.info { "Auto update started" }
            // These checks only run when JVM assertions are enabled.
            assert(!isTouchDragging()) { "You can't auto update and drag at the same time" }
            assert(!isFullScreen) { "You can't auto update in full screen mode" }

            if (updateSubscription == null) {
                // The stream is built from items as they are now, so a restart after a drag starts
                // from the adapter's own reordered list.
                updateSubscription = diffOnceAndStream(items)
                    .doOnNext { logger.info { "Lists diff received" } }
                    .subscribe {
                        // items is replaced before dispatchUpdatesTo, because the notify calls it
                        // makes can rebind cards, which read from items.
                        items = it.listsItems!!
                        it.diff!!.dispatchUpdatesTo(this)
                    }

            }
        } else {
            logger.info { "Auto update stopped" }
            updateSubscription?.dispose()
            updateSubscription = null
        }
    }

    // Custom RecyclerView.ViewHolder which holds a CustomListCardView
    inner class CardViewHolder(
        val view: CustomListCardView
    ) :
        RecyclerView.ViewHolder(view) {

        // Pass in a ListsItem object to set relevant UI through it's data members
        fun bind(item: ListsItem) {
            // Stored so getMovementFlags can tell a new-list card from a real list.
            this.item = item

            view.setListId(item.list?.identifier)
            bindClickListeners(item)


            // A new-list item switches the card to its add-list view, showing the placeholder when
            // showPlaceholder is set.
            if (item.isNewList) {
                view.showAddList(
                    forAdapter = true,
                    showPlaceholder = item.showPlaceholder
                )
            }

            val ctx = view.context
            view.elevation = DimensionUtils.dpToPx(ctx, 10f).toFloat()

            /* Themes */
            val globalTheme = ThemePreferences.getThemeByName(item.defaultTheme)
            // The list's own theme wins color by color; with no list or no theme, the colors come
            // from the global theme named by defaultTheme.
            val listTheme = item.list?.theme

            val bg: Int = listTheme?.backgroundColor ?: globalTheme.backgroundColor
            val tc: Int = listTheme?.textColor ?: globalTheme.textColor

            val listDetailsButton =
                view.findViewById<TextView>(ViewIds.listDetailsButton)
            val descriptionTextView: TextView = view.findViewById(ViewIds.descriptionTextView)

            // The two text views' text colors.
            listOf(listDetailsButton, descriptionTextView).forEach { it.setTextColor(tc) }

            // The add icon takes the text color and the add-list layout the background color, so
            // the add view follows the same theme.
            view.findViewById<ImageView>(ViewIds.addIcon).drawable.setTint(tc)
            view.findViewById<ConstraintLayout>(ViewIds.listAddLayout).background.setTint(bg)
        }

        var item: ListsItem? = null
            private set

        /**
         * Held so a rebind can drop the previous color-click subscription instead of adding a
         * second one.
         */
        private var colorClicks: Disposable? = null

        /**
         * Creates a list from the item's newListTemplate, inserts it ahead of the new-list item,
         * then after 500 ms scrolls to it and opens it full screen. On success auto update stays
         * off here; an error or an empty result turns it back on.
         */
        private fun addNewList(item: ListsItem) {
            // Don't auto update. We'll manage the adapter ourselves.
            setAutoUpdate(false)

            disposables.add(
                createActionsList(item.newListTemplate!!)
                    .map { createdList -> Pair(createdList, ListsItem(createdList.identifier, createdList)) }
                    .doOnSuccess { (_, newItem) ->
                        // Add the new list after all the others. Subtract one to not count the NEW LIST item.
                        val length = items.size
                        // Example: [A, B, NEW] has length 3, so take(2) + [N] + takeLast(1) gives
                        // [A, B, N, NEW] and position 2 is announced as inserted.
                        items = items.take(length - 1) + listOf(newItem) + items.takeLast(1)

                        notifyItemInserted(length - 1)
                    }
                    .delay(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ (actionsList, listItem) ->
                        // Scroll to the new list.
                        val scrollToItemIndex = items.indexOfLast { it.id == listItem.id }
                        // indexOfLast gives -1 when no item has that id, and the scroll is then
                        // skipped.
                        if (scrollToItemIndex >= 0 && scrollToItemIndex < items.size) {
                            recyclerView?.scrollToPosition(
                                scrollToItemIndex
                            )
                        }

                        onFullScreenToggle?.invoke(true, listItem)
                        onListSelected?.invoke(actionsList)
                    }, {
                        logger.error(it) { "Creating a new list failed" }
                        setAutoUpdate(true)
                    }, {
                        // No list was created, so the adapter follows the database again.
                        setAutoUpdate(true)
                    }))
        }

        /**
         * Each bind replaces the views' listeners, so a reused card reports taps for the item it
         * now shows; the details, color and add-action taps read view.actionsList at tap time
         * rather than f.
         */
        private fun bindClickListeners(f: ListsItem) {
            view.findViewById<Button>(ViewIds.listFullScreenButton)
                .setOnClickListener {
                    onFullScreenToggle?.invoke(
                        true,
                        f
                    )
                }

            view.findViewById<ImageButton>(ViewIds.listsExitFullScreenButton)
                .apply {
                    setOnClickListener {
                        SoundPlayer.playHaptic(it)

                        onFullScreenToggle?.invoke(false, f)
                    }

                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires; the button is dimmed to half opacity while pressed.
                    setOnTouchListener { v, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> v.alpha = 0.5f
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
                        }
                        false
                    }
            }

            view.findViewById<ImageButton>(ViewIds.listDeleteButton)
                .setOnClickListener { onDeleteClick?.invoke(f) }

            view.findViewById<TextView>(ViewIds.listDetailsButton)
                .setOnClickListener {
                    SoundPlayer.playSound(SoundEffect.UserListBarButtonDown)
                    onDetailsClick?.invoke(
                        view.actionsList
                    )
                }

            // Debounce the color button clicks. A rebound card drops its earlier subscription.
            colorClicks?.let { disposables.remove(it) }
            // CompositeDisposable.remove disposes the old subscription as well as dropping it, so
            // only this one stays live; throttleFirst passes a click and ignores any others in the
            // next 500 ms.
            colorClicks = RxView.clicks(view.findViewById<ImageButton>(ViewIds.changeListColorButton))
                .throttleFirst(
                    500,
                    TimeUnit.MILLISECONDS
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onColorClick?.invoke(view.actionsList) }
                .addTo(disposables)

            view.findViewById<ImageButton>(ViewIds.changeListColorButton)
                .apply {
                    // Same press dimming as the exit button; returning false lets the RxView click
                    // stream still receive the click.
                    setOnTouchListener { _, event ->
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> alpha = 0.5f
                            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> alpha = 1f
                        }
                        false
                    }
                }

            // Card-level taps and schedule swipes are forwarded unchanged to the adapter's
            // callbacks.
            view.onItemClickListener = { actionListView, listItem ->
                onActionItemClick?.invoke(
                    actionListView,
                    listItem
                )
            }
            view.onScheduleSwipedListener = { listItem ->
                onScheduleSwipe?.invoke(
                    listItem
                )
            }

            /**
             *  Add List button
             */
            view.findViewById<Button>(ViewIds.listAddButton)
                .setOnClickListener {
                    SoundPlayer.playSound(SoundEffect.UserListNewListTap)
                    addNewList(f)
                }

            view.onAddActionItemClickListener = { onAddActionClick?.invoke(view.actionsList) }
            view.findViewById<ImageView>(ViewIds.noActionsAddButton)
                .setOnClickListener { onAddActionClick?.invoke(view.actionsList) }
        }

        /**
         * Called from onChildDraw while a card is being dragged.
         */
        fun setCardAlpha(f: Float) {
            view.alpha = f
        }
    } // end cardviewholder


    /**
     * Swiping is left to the cards themselves, and isDragInProgress is the flag setAutoUpdate
     * checks before restarting.
     */
    inner class SwipeCallback : ItemTouchHelper.Callback() {
        // Most of this is overriden from the ItemTouchHelper.Callback. These functions are called
        // internally and help us get feedback on the state of the ItemTouchHelper.

        var isDragInProgress: Boolean = false
            private set

        /**
         * Works only while auto update is off, which onSelectedChanged ensures by stopping it
         * first. Example: [A, B, NEW] loses index 2 and becomes [A, B].
         */
        private fun removePinnedItem() {
            if (hasUpdateSubscription()) {
                // If autoupdate is on, don't mess with things.
                return
            }

            // Remove the "placeholder" item so it doesn't get caught up in a drag.
            val _items = items
            val index = _items.indexOfLast {
                it.isNewList
            }

            if (index >= 0 && index < _items.size) {
                items = _items.filterIndexed { i, _ -> i != index }

                notifyItemRemoved(index)
            }
        }

        // Scroll at a fixed speed when dragging out of bounds
        override fun interpolateOutOfBoundsScroll(
            recyclerView: RecyclerView,
            viewSize: Int,
            viewSizeOutOfBounds: Int,
            totalSize: Int,
            msSinceStartScroll: Long
        ): Int {
            // Gives 10 px per call toward the overflow however far out the card is: -35 yields
            // signum -1 and so -10, and 0 yields 0.
            return 10 * Math.signum(viewSizeOutOfBounds.toDouble()).toInt()
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder is CardViewHolder) {
                // Swiping is handled by the card itself, so skip the default swipe drawing.
                return
            }

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

            // Nothing more for other states or for a drag the user has released and that is
            // settling back into place.
            if (actionState != ItemTouchHelper.ACTION_STATE_DRAG || !isCurrentlyActive) {
                return
            }

            // Keep the dragged card fully opaque
            (viewHolder as CardViewHolder).setCardAlpha(1.0f)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            when (actionState) {
                // The isDragInProgress check makes the start steps run once per drag. Auto update
                // is stopped before removePinnedItem, which returns early while a subscription
                // exists.
                ItemTouchHelper.ACTION_STATE_DRAG -> if (!isDragInProgress) {
                    setAutoUpdate(false)
                    isDragInProgress = true
                    removePinnedItem()
                    dragStateListener?.onDragStateChanged(true)
                }

                else -> {

                }
            }
        }

        /**
         * isDragInProgress must be cleared before setAutoUpdate(true), whose assertion requires
         * that no drag is in progress; restarting then diffs from the reordered items.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            isDragInProgress = false
            setAutoUpdate(true)
            dragStateListener?.onDragStateChanged(false)
            // Scrolls to where the dragged card ended up after all its moves.
            recyclerView.scrollToPosition(viewHolder.adapterPosition)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // don't implement, we're handling the swiping separately in the items themselves
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Both positions are read before items changes; onMove runs for each card the drag
            // crosses, so a long drag is written as a series of single moves.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            Log.d("ListsRecycler", "dragging")

            // we should disable auto update on drag start
            assert(!hasUpdateSubscription()) {"You can't drag and auto update at the same time"}
            items = swapListItems(items, from, to)

            notifyItemMoved(from, to)

            if (from != to) {
                // Only real moves are written, and MoveEvent carries the items after the swap. On
                // success only the item whose id matches moved.after gets that list, with the
                // order left as it is; a failure is logged and the order on screen is kept.
                persistMove(
                    MoveEvent(
                        from,
                        to,
                        items
                    )
                )
                    // The next step starts from the list as written.
                    .subscribe({ moved -> items = items.map { if (it.id == moved.after?.identifier) it.copy(list = moved.after) else it } },
                            { logger.error(it) { "Persisting the list order failed" } })
                    .addTo(disposables)
            }

            return true
        }


        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Drags in all four directions are allowed only when the mode permits it and the card
            // holds a real list; the swipe flags are 0 in every case.
            if (viewHolder is CardViewHolder && isDragEnabled) {
                val item = viewHolder.item

                // prevent dragging the pinned "add" button
                if (item != null && !item.isNewList) {
                    return makeMovementFlags(
                        (ItemTouchHelper.UP or
                                ItemTouchHelper.DOWN or
                                ItemTouchHelper.LEFT or
                                ItemTouchHelper.RIGHT), 0
                    )
                }
            }

            // No movement for anything else, including a card that has not been bound yet.
            return makeMovementFlags(0,0)
        }
    } // end swipecallback

    /**
     * Supplies the logger used throughout the adapter.
     */
    companion object : KLogging()
}

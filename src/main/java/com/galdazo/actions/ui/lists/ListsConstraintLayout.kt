/*
 * Shows the lists as a horizontal, snapping RecyclerView carousel and passes the adapter's events
 * to listener properties that the host assigns. Assigning `mode` pushes the new value to
 * `modePublisher`. While the view is attached, a subscription to `modeFlowable` turns the mode
 * into two opposite flags: `scrollEnabled`, read by the layout manager, and `gestureEnabled`, read
 * by `dispatchTouchEvent`. The same subscription also sets the adapter's full-screen state.
 * `applyLayoutConstraints` and `updatePadding` size the list and its padding from the same scale
 * factor, so they should be given the same width, height and factor.
 */
package com.galdazo.actions.ui.lists

import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.galdazo.actions.App
import com.galdazo.actions.ViewIds
import com.galdazo.actions.browser.deleteActionsInList
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.isTouchInSafeArea
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import com.galdazo.actions.util.SwipeGestureListener
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.properties.Delegates

class ListsConstraintLayout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    enum class Mode {
        SELECT,
        FULL_SCREEN,
        REORDER,
        EDIT,
        FULL_SCREEN_CREATE,
        FULL_SCREEN_DETAILS,
        COLOR_SELECTOR;

        /**
         * Only the three full-screen modes return true, so CREATE and DETAILS count as full screen
         * for scrolling and the adapter, even though the edge swipe is checked against FULL_SCREEN
         * alone.
         */
        fun isFullScreen(): Boolean {
            val fullScreenArray = listOf(
                FULL_SCREEN,
                FULL_SCREEN_CREATE,
                FULL_SCREEN_DETAILS
            )

            return fullScreenArray.contains(this)
        }
    }

    private var scrollEnabled = false
    private var gestureEnabled = false

    private val viewCache = HashMap<Int, View>()

    /**
     * Pads the view so that content of width × height, scaled by factor, keeps its place. For
     * example, width 300, height 500 and factor 0.75 give 300 × (1.333 − 1) / 2 = 50 and 500 ×
     * 0.333 / 2 ≈ 83. A factor of 1 gives no padding, and a factor above 1 gives negative padding.
     */
    private fun computePadding(width: Int, height: Int, factor: Float): Point {
        val dx = width * (1f / factor - 1) / 2
        val dy = height * (1f / factor - 1) / 2

        return Point(dx.roundToInt(), dy.roundToInt())
    }

    /**
     * Continuing the 300 × 500 example at factor 0.75, with density 2 (guidelineMargin 6) and
     * margin 20: the list is constrained to 406 × 666, endGuideline sits at 354 and
     * bottomGuideline at 571. Both guidelines are placed just inside the padded content edge.
     */
    fun applyLayoutConstraints(width: Int, height: Int, margin: Int, factor: Float, constraintSet: ConstraintSet) : ConstraintSet {
        val density = resources.displayMetrics.density
        val guidelineMargin = (3 * density).roundToInt()

        val padding = computePadding(width, height, factor)
        val sizeW = width + 2 * padding.x + guidelineMargin
        val sizeH = height + 2 * padding.y
        constraintSet.constrainWidth(R.id.lists, sizeW)
        constraintSet.constrainHeight(R.id.lists, sizeH)

        val radarPosition = width + padding.x - 2 + guidelineMargin
        val radarHeight = height + padding.y - 2 - margin / 2

        constraintSet.setGuidelineBegin(R.id.endGuideline, radarPosition)
        constraintSet.setGuidelineBegin(R.id.bottomGuideline, radarHeight)

        return constraintSet
    }

    fun updatePadding(width: Int, height: Int, factor: Float) {
        val linearView = findCachedView(ViewIds.lists) as RecyclerView

        val padding = computePadding(width, height, factor)
        linearView.setPadding(padding.x, padding.y, padding.x, padding.y)
    }

    /**
     * The first lookup of an id walks the view tree and every later one reads the map. Nothing
     * here clears the map, so the first view found for an id is kept for the life of this layout.
     */
    fun findCachedView(viewId: Int): View? {
        return viewCache[viewId] ?: findViewById<View>(viewId).also { viewCache[viewId] = it }
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        val preferences = context.applicationContext as App
        // The edge swipe only applies in plain FULL_SCREEN with the app setting on. Every other
        // mode dispatches normally.
        if (!preferences.isListsEdgeSwipe || mode != Mode.FULL_SCREEN) {
            return super.dispatchTouchEvent(motionEvent)
        }

        // The detector sees every event in this case, including events that are passed on to the
        // children afterwards.
        gestureDetector?.onTouchEvent(motionEvent)

        val margin = context.resources.getDimension(R.dimen.custom_list_margin_bottom)
        val marginInPixel = margin.toInt()

        // When the gesture is enabled and the touch lies in the safe area, the event is consumed
        // here and never reaches the RecyclerView.
        if (gestureEnabled && isTouchInSafeArea(context, marginInPixel, motionEvent.action, motionEvent.x, motionEvent.y)) {
            return true
        }
        return super.dispatchTouchEvent(motionEvent)
    }

    val diffOnceAndStream = { items: List<ListsItem> ->
        listsItemsStream(items, ThemePreferences.observeDarkModeTheme(context))
    }

    val persistMove = ::moveList
    val persistDelete = ::deleteActionsInList
    val createActionsList = ::createList

    var onListsEditListener: (ActionsList) -> Unit = {}
    var onListsFullScreenListener: (Boolean) -> Unit = { _ -> }
    var onListsReorderModeListener: (Boolean) -> Unit = { _ -> }
    var onListsActionSelectedListener: (ActionListView, Action) -> Unit = { _, _ -> }
    var onListsScheduleSwipedListener: (Action) -> Unit = { _ -> }
    var onListsAddActionListener: (ActionsList?) -> Unit = { _ -> }
    var onListsAddListListener: (ActionsList?) -> Unit = { _ -> }
    var onListsDeleteCalled: ((DialogInterface, Int) -> Unit) -> Unit = {}
    var onListsSelectColorListener: (ActionsList) -> Unit = {}

    /**
     * Delegates.observable fires on every assignment, so setting the same mode again still emits
     * it.
     */
    var mode: Mode by Delegates.observable(Mode.SELECT) { _, _, _ ->
        modePublisher.onNext(mode)
    }

    private var disposables = CompositeDisposable()

    private val modeOnceAndStream = modeFlowable

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A new adapter is built on each attach. Each callback reads the listener property when it
        // fires, so the host may reassign listeners at any time.
        val adapter = ListsAdapter(diffOnceAndStream, persistMove, createActionsList)
        adapter.dragStateListener = object: ListsAdapter.DragStateListener {
            override fun onDragStateChanged(isDragging: Boolean) {
                onListsReorderModeListener(isDragging)
            }
        }
        adapter.onListSelected = { onListsAddListListener(it) }
        // A null list item is ignored, here and in the add-action and colour callbacks, whereas
        // onListSelected passes null through.
        adapter.onDetailsClick = { listItem ->
            listItem?.let {
                onListsEditListener(it)
            }
        }
        adapter.onFullScreenToggle = { isFullScreen, _ ->
            onListsFullScreenListener(isFullScreen)
        }
        adapter.onDeleteClick = { listItem ->
            listItem.list?.let {
                // Nothing is deleted until the host calls this callback, usually from a
                // confirmation dialog's button.
                val confirmHide: (DialogInterface, Int) -> Unit = { _, _ -> persistDelete(it.identifier) }
                onListsDeleteCalled(confirmHide)
            }
        }
        adapter.onActionItemClick = { actionListView, actionItem ->
            actionItem.action?.let {
                onListsActionSelectedListener(actionListView, it)
            }
        }
        adapter.onScheduleSwipe = { actionItem ->
            actionItem.action?.let {
                onListsScheduleSwipedListener(it)
            }
        }
        adapter.onAddActionClick = { listItem ->
            listItem?.let {
                onListsAddActionListener(it)
            }
        }
        adapter.onColorClick = { listItem ->
            listItem?.let {
                onListsSelectColorListener(it)
            }
        }

        val linearView = findCachedView(ViewIds.lists) as RecyclerView
        linearView.adapter = adapter

        // Create layout manager with scroll control
        val layoutManager = object : LTRLinearLayoutManager(linearView.context, RecyclerView.HORIZONTAL, false) {
            // This is read on every scroll attempt, so a mode change takes effect without
            // rebuilding the layout manager.
            override fun canScrollHorizontally(): Boolean = scrollEnabled
        }
        linearView.layoutManager = layoutManager
        linearView.addItemDecoration(SpacingItemDecoration(linearView.resources.displayMetrics.density))

        val saveDisposable = modeOnceAndStream
            .subscribe(object : Consumer<Mode> {
                override fun accept(mode: Mode) {
                    // The gesture and scrolling are always opposite, so a full-screen list cannot
                    // be scrolled sideways but can be swiped from the edge.
                    gestureEnabled = mode.isFullScreen()
                    scrollEnabled = !mode.isFullScreen()

                    adapter.setFullScreen(mode.isFullScreen())
                }
            })
        saveDisposable.addTo(disposables)

        // allows the items to be centred; one helper per layout, so attaching again keeps it
        snapHelper.attachToRecyclerView(findCachedView(ViewIds.lists) as RecyclerView)
    }

    /**
     * clear() disposes the subscription but, unlike dispose(), leaves the composite usable for the
     * next attach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // onAttachedToWindow subscribes again on the next attach.
        disposables.clear()
    }

    private val snapHelper = SlideSnapHelper()

    private class SlideSnapHelper : PagerSnapHelper() {
        override fun calculateDistanceToFinalSnap(
            layoutManager: RecyclerView.LayoutManager,
            targetView: View
        ): IntArray? {
            // For example, a layout 1080 wide gives center 540 and a threshold of 27. A target
            // centred at 700 is 160 away and lies to the right of center, so the right-slide sound
            // plays.
            val center = layoutManager.width / 2
            val viewCenter = targetView.x + targetView.width / 2

            val tresholdNavigation = center / 20

            // A target within the threshold of center is treated as already centred, and the snap
            // stays silent.
            if (abs(viewCenter - center) > tresholdNavigation) {
                // The target view is center aligned so we can directly decide the way
                // we need to move the list.
                val swipeLeftToRight = viewCenter > center

                val sound =
                    if (swipeLeftToRight) SoundEffect.UserListSlideRight
                    else SoundEffect.UserListSlideLeft

                SoundPlayer.playSound(sound)
            }

            // Only the sound is added, and the snap distance itself is left to PagerSnapHelper.
            return super.calculateDistanceToFinalSnap(layoutManager, targetView)
        }
    }

    /**
     * When the swipe listener reports a use, the host is asked to leave full screen.
     */
    private val gestureDetector = GestureDetectorCompat(
        context, SwipeGestureListener(
            context, 32, false, used = {
                onListsFullScreenListener(false)
            }
        )
    )
}

// Every mode change passes through here; only a change of full screen restarts or stops auto update,
// so a drag (REORDER) is not fed the database's lists under the finger.
private fun ListsAdapter.setFullScreen(fullScreen: Boolean) {
    // Comparing first means that switching between two full-screen modes, such as FULL_SCREEN to
    // FULL_SCREEN_DETAILS, leaves the adapter untouched.
    if (isFullScreen != fullScreen) isFullScreen = fullScreen
}

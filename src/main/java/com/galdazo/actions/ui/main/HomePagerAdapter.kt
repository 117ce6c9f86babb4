/*
 * Adapter for a three-page ViewPager with logbook and schedule pages, which are ActionListView
 * lists, and a ListsConstraintLayout page, with page positions taken from HomeTab. instantiateItem
 * inflates the layout that the subclass supplies for each position. It then points the view's
 * callbacks at forwarding lambdas, stores the view in a lateinit field and attaches it to the
 * container. Each forwarding lambda reads its public listener property only when the event fires,
 * so listeners may be set or replaced at any time. getListView, updateAction and setEditMode read
 * the stored views and throw UninitializedPropertyAccessException if their pages were never
 * instantiated.
 */
package com.galdazo.actions.ui.main

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.lists.ListsConstraintLayout
import kotlin.jvm.JvmStatic

/**
 * Subclasses supply the three layout ids. The logbook and schedule layouts must have a
 * ActionListView root and the lists layout a ListsConstraintLayout root, or the casts in the create
 * functions throw ClassCastException.
 */
abstract class HomePagerAdapter(private val context: Context) : PagerAdapter() {
    /**
     * Every listener is nullable, and while it is null the matching view event is dropped without
     * error.
     */
    var itemClickListener: ((ActionListView, ListItem) -> Unit)? = null
    var scheduleSwipedListener: ((ListItem) -> Unit)? = null
    var scrollChangedListener: ((Int) -> Unit)? = null
    var fullScreenListener: ((Boolean) -> Unit)? = null
    var reorderModeListener: ((Boolean) -> Unit)? = null
    var editListener: ((ActionsList) -> Unit)? = null
    var actionSelectedListener: ((ActionListView, Action) -> Unit)? = null
    var listScheduleSwipedListener: ((Action) -> Unit)? = null
    var addActionListener: ((ActionsList) -> Unit)? = null
    var addListListener: ((ActionsList) -> Unit)? = null
    /**
     * Receives the dialog-click function passed up by the lists layout, unchanged; its type fits
     * the DialogClickListener constructor.
     */
    var deleteCalledListener: ((((DialogInterface, Int) -> Unit)) -> Unit)? = null
    var selectColorListener: ((ActionsList) -> Unit)? = null

    /**
     * Set only in instantiateItem and replaced each time that page is recreated, so later calls
     * reach the newest view.
     */
    private lateinit var logbook: ActionListView
    private lateinit var schedule: ActionListView
    private lateinit var customLists: ListsConstraintLayout

    // Shared by the logbook and schedule views; they forward to whichever listener is set at call time.
    private val onItemClick: (ActionListView, ListItem) -> Unit = { itemView, listItem ->
        itemClickListener?.let { callback -> callback(itemView, listItem) }
    }

    /**
     * Not wrapped in a per-page lambda, so both list views share this one instance.
     */
    private val onScheduleSwiped: (ListItem) -> Unit = { listItem ->
        scheduleSwipedListener?.let { callback -> callback(listItem) }
    }

    private val onScrollChanged: (Int) -> Unit = { scrollY ->
        scrollChangedListener?.let { callback -> callback(scrollY) }
    }

    companion object {
        @JvmStatic
        val schedulePosition: Int
            get() = HomeTab.SCHEDULE.value

        /**
         * The pager starts on the schedule page, position 1.
         */
        val startPage get() = schedulePosition

        fun iconFor(position: Int) = getIconResId(position)

        @JvmStatic
        fun getIconResId(position: Int): Int = when (position) {
            HomeTab.LOGBOOK.value -> R.drawable.button_icon_logbook
            HomeTab.SCHEDULE.value -> R.drawable.button_icon_schedule
            HomeTab.CUSTOM_LISTS.value -> R.drawable.button_icon_lists
            else -> throw IllegalArgumentException("Can't select HomePagerAdapter position $position")
        }
    }

    abstract fun logbookLayoutId(): Int
    abstract fun scheduleLayoutId(): Int
    abstract fun listsLayoutId(): Int

    /**
     * attachToRoot is false so that instantiateItem adds the view to the container exactly once.
     */
    private fun createListsLayout(container: ViewGroup) = LayoutInflater.from(context).inflate(listsLayoutId(), container, false) as ListsConstraintLayout

    private fun createLogbookView(container: ViewGroup) = LayoutInflater.from(context).inflate(logbookLayoutId(), container, false) as ActionListView

    private fun createScheduleView(container: ViewGroup) = LayoutInflater.from(context).inflate(scheduleLayoutId(), container, false) as ActionListView

    /**
     * Returns 3, one page per HomeTab entry; a new entry also needs handling in getIconResId.
     */
    override fun getCount(): Int = HomeTab.values().size

    /**
     * Every page gets an empty title rather than null.
     */
    override fun getPageTitle(position: Int): String? = ""

    override fun instantiateItem(container: ViewGroup, position: Int): View {
        // Positions 0 and 1 get list views, and every other position, even an out-of-range one,
        // falls through to the lists layout.
        val view: ViewGroup = when (position) {
            HomeTab.LOGBOOK.value -> {
                val logbookView = createLogbookView(container)

                logbookView.onItemClickListener = onItemClick

                logbookView.onScheduleSwipedListener = onScheduleSwiped

                logbookView.onScrollChanged = onScrollChanged

                // Keeping this reference lets updateAction and setEditMode reach the logbook
                // without going through the pager.
                this.logbook = logbookView

                logbookView
            }
            HomeTab.SCHEDULE.value -> {
                val scheduleView = createScheduleView(container)

                scheduleView.onItemClickListener = onItemClick

                scheduleView.onScheduleSwipedListener = onScheduleSwiped

                scheduleView.onScrollChanged = onScrollChanged

                this.schedule = scheduleView

                scheduleView
            }
            else -> {
                val listsLayout = createListsLayout(container)

                listsLayout.onListsFullScreenListener = { show ->
                    fullScreenListener?.let { callback -> callback(show) }
                }

                listsLayout.onListsReorderModeListener = { reorder ->
                    reorderModeListener?.let { callback -> callback(reorder) }
                }

                listsLayout.onListsEditListener = { actionsList ->
                    editListener?.let { callback -> callback(actionsList) }
                }

                listsLayout.onListsActionSelectedListener = { itemView, action ->
                    actionSelectedListener?.let { callback -> callback(itemView, action) }
                }

                listsLayout.onListsScheduleSwipedListener = { item ->
                    listScheduleSwipedListener?.let { callback -> callback(item) }
                }

                // The layout may report a null list, and that call is dropped, so
                // addActionListener only ever receives a non-null ActionsList.
                listsLayout.onListsAddActionListener = { actionsList ->
                    addActionListener?.let { callback -> actionsList?.let(callback) }
                }

                listsLayout.onListsAddListListener = { actionsList ->
                    addListListener?.let { callback -> actionsList?.let(callback) }
                }

                listsLayout.onListsDeleteCalled = { callback ->
                    deleteCalledListener?.let { cb -> cb(callback) }
                }

                listsLayout.onListsSelectColorListener = { actionsList ->
                    selectColorListener?.let { callback -> callback(actionsList) }
                }

                this.customLists = listsLayout

                listsLayout
            }
        }

        // The pager expects the page to be attached here, and destroyItem later removes this same
        // object.
        container.addView(view)

        return view
    }

    /**
     * true returns the schedule view and false returns the logbook; either throws if its page has
     * not been instantiated.
     */
    fun getListView(isSchedule: Boolean) = when (isSchedule) {
        true -> schedule
        false -> logbook
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    /**
     * Pages are their own keys, because instantiateItem returns the view itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = obj == view

    /**
     * Both lists are notified, so both the logbook and schedule pages must have been instantiated
     * first.
     */
    open fun updateAction(action: Action, shouldRebindAllVisible: Boolean) {
        logbook.notifyActionChanged(action, shouldRebindAllVisible)
        schedule.notifyActionChanged(action, shouldRebindAllVisible)
    }

    /**
     * Applies the same flag to both list views and has the same precondition as updateAction.
     */
    fun setEditMode(isEditMode: Boolean) {
        schedule.setInteractive(isEditMode)
        logbook.setInteractive(isEditMode)
    }
}

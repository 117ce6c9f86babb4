/*
 * Lets the user move an action to another list, take it out of its list, or move it into a new
 * list. newInstance seeds the rows. loadContent then keeps them current from observeListDiffs, and
 * the adapter shows them through shownItems. A row click persists the changed action through
 * persistUpdater and closes the sheet. When the sheet is opened directly (isEntryPoint), a host
 * implementing Listener is told on every close or cancel.
 */
package com.galdazo.actions.actiondetails

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.model.Action
import com.galdazo.actions.release.R
import com.galdazo.actions.util.LTRLinearLayoutManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

/**
 * Picks the list of an action: a list row moves the action there, "No list" takes it out of its
 * list and "Add new list" creates a list and moves the action into it.
 */
class ListPickerDialog : ActionDetailsBottomSheet() {

    /**
     * Set by newInstance before the sheet is attached, then replaced by each list emission.
     */
    private var items: List<DetailListItem> = emptyList()
    /**
     * Set only when the hosting context implements Listener; otherwise dismissals go unreported.
     */
    private var listener: Listener? = null
    private val adapter = ListsAdapter()

    override val fragmentTag: String
        get() = TAG!!

    /**
     * A directly opened sheet has no parent; otherwise it returns to the action details dialog.
     */
    override val parentTag: String?
        get() = if (isEntryPoint) null else ActionDetailsDialog.tagName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        constraintLayout = inflater.inflate(R.layout.dialog_action_list, container, false) as ConstraintLayout
        return constraintLayout
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Listener) {
            listener = context
        }
    }

    override fun bindViews() {
        tintBackground(action)
        tintImage(requireView().findViewById<ImageButton>(R.id.buttonDown), action)
    }

    override fun setUpListeners() {
        requireView().findViewById<ImageButton>(R.id.buttonDown).setOnClickListener { close() }
        requireView().findViewById<RecyclerView>(R.id.listsRecyclerView).apply {
            adapter = this@ListPickerDialog.adapter
            layoutManager = LTRLinearLayoutManager(context)
        }
    }

    override fun loadContent() {
        // Seeded with the rows given to newInstance, so the first diff is made against them. A
        // null list becomes empty, and the whole adapter is refreshed rather than the diff
        // dispatched.
        observeListDiffs(items, requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showItems(it.listItems.orEmpty()) }
                .addTo(disposables)
    }

    /**
     * The tick and the "No list" filter depend on the action, so all rows are rebound.
     */
    override fun onActionChanged(oldAction: Action, newAction: Action) {
        super.onActionChanged(oldAction, newAction)
        bindViews()
        adapter.notifyDataSetChanged()
    }

    private fun showItems(lists: List<DetailListItem>) {
        items = lists
        adapter.notifyDataSetChanged()
    }

    // "No list" is left out while the action has no due date, which would leave it nowhere.
    private val shownItems get() = items.filterNot { isRemovableEntry(action, it) }

    /**
     * The LIST and REMOVE branches close right after persisting. ADD closes only once createList
     * emits the new list, and its !! expects every ADD row to carry a list. TITLE rows ignore
     * clicks.
     */
    private fun onItemClicked(item: DetailListItem) {
        val action = action ?: return
        when (item.type) {
            DetailItemType.LIST -> {
                persistUpdater(action, action.copy(listUntyped = item.id, actionsList = item.list))
                close()
            }
            DetailItemType.REMOVE -> {
                // An empty list id with a null actionsList is how an action with no list is
                // stored.
                persistUpdater(action, action.copy(listUntyped = "", actionsList = null))
                close()
            }
            DetailItemType.ADD -> createList(item.list!!).subscribe { list ->
                persistUpdater(action, action.copy(listUntyped = list.identifier, actionsList = list))
                close()
            }.addTo(disposables)
            DetailItemType.TITLE -> Unit
        }
    }

    /**
     * The entry-point listener is told before the base class closes the sheet.
     */
    override fun close() {
        if (isEntryPoint) {
            listener?.onDialogDismissed()
        }
        super.close()
    }

    /**
     * Cancelling by tapping outside or going back reports the same dismissal as close.
     */
    override fun onCancel(dialog: DialogInterface) {
        if (isEntryPoint) {
            listener?.onDialogDismissed()
        }
        super.onCancel(dialog)
    }

    /**
     * Counts and indexes shownItems, which is filtered again on each call, so count and position
     * agree only while items and action stay the same between calls.
     */
    inner class ListsAdapter : RecyclerView.Adapter<ListsAdapter.ItemHolder>() {

        inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_dialog_option, parent, false))

        override fun getItemCount() = shownItems.size

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = shownItems[position]
            val view = holder.itemView
            view.setBackgroundColor(item.backgroundColor)
            view.findViewById<TextView>(R.id.itemTextView).apply {
                // The TITLE row shows a fixed heading instead of its item title.
                text = if (item.type == DetailItemType.TITLE) getString(R.string.details_add_to_list) else item.title
                setTextColor(item.textColor)
            }
            view.findViewById<TextView>(R.id.itemExtraTextView).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.arrowImage).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.tickImage).apply {
                // The tick marks only the list row whose id is the action's current list.
                visibility = if (item.type == DetailItemType.LIST && item.id == action?.list) View.VISIBLE else View.INVISIBLE
                drawable?.setTint(item.textColor)
            }
            view.setOnClickListener { onItemClicked(item) }
        }
    }

    interface Listener {
        fun onDialogDismissed()
    }

    companion object {
        private val TAG = ListPickerDialog::class.simpleName

        /**
         * isEntryPoint defaults to false, which makes the sheet return to the action details
         * dialog.
         */
        fun newInstance(action: Action, lists: List<DetailListItem>, isEntryPoint: Boolean = false): ListPickerDialog =
                ListPickerDialog().apply {
                    putActionArgument(action)
                    items = lists
                    this.isEntryPoint = isEntryPoint
                }
    }
}

/*
 * Bottom sheet that lets the user pick when an action is due, from fixed relative choices or a
 * calendar, and shows the action's repeat setting in a row below. ScheduleOption turns each choice
 * into a Due built from the current calendar and maps a stored Due back to a choice.
 * ScheduleOptionAdapter shows the choices, tracks the checked one and pushes each non-custom pick
 * into scheduleSubject. The subscription made in loadContent looks up a display index for each
 * pushed due and persists an updated copy of the action. When the action changes, onActionChanged
 * moves the selection and slides the sheet so the repeats section shows only while a due is set.
 */
package com.galdazo.actions.actiondetails

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.App
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Due
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.nextScheduleDisplayIndex
import com.galdazo.actions.browser.formatRepeat
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.createDue
import com.galdazo.actions.util.nextDay
import com.galdazo.actions.util.nextWeek
import com.galdazo.actions.util.previousWeek
import com.galdazo.actions.util.runOnGlobalLayout
import com.galdazo.actions.util.startOfDay
import io.reactivex.Single
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.dialog_action_schedule.*
import kotlinx.android.synthetic.main.list_item_dialog_option.view.*
import org.threeten.bp.Clock
import org.threeten.bp.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import kotlin.reflect.KFunction1

open class ScheduleDialog : ActionDetailsBottomSheet() {
    enum class ScheduleOption {
        UNSCHEDULED, TODAY, TOMORROW, THIS_WEEK, LATER, CUSTOM;

        /**
         * Reads the string through the application context, so a label can be built without any
         * view or fragment in hand.
         */
        fun getLabel(): String {
            val labelId = when (this) {
                UNSCHEDULED -> R.string.schedule_option_unscheduled
                TODAY -> R.string.schedule_option_today
                TOMORROW -> R.string.schedule_option_tomorrow
                THIS_WEEK -> R.string.schedule_option_this_week
                LATER -> R.string.schedule_option_later
                CUSTOM -> R.string.schedule_option_choose
            }
            return getAppContext().getString(labelId)
        }

        /**
         * Only TODAY and TOMORROW show their own computed date; CUSTOM shows the date of the due
         * passed in, or an empty string when that due or its date is null; the other options show
         * nothing.
         */
        fun formatDue(currentDue: Due?): String {
            return when (this) {
                UNSCHEDULED -> ""
                // The non-null assertion holds because getDueForOption returns null only for
                // UNSCHEDULED and CUSTOM.
                TODAY, TOMORROW -> getDueForOption()!!.date.format(ScheduleOption.dateFormatter)
                THIS_WEEK -> ""
                LATER -> ""
                CUSTOM -> if (currentDue != null) {
                    currentDue.date?.format(ScheduleOption.dateFormatter) ?: ""
                } else ""
            }
        }

        /**
         * Each call reads Calendar.getInstance(), so the result follows the clock at call time,
         * and two calls on either side of midnight give different dates.
         */
        fun getDueForOption(): Due? {
            return when (this) {
                UNSCHEDULED, CUSTOM -> null
                TODAY -> {
                    val calendar = Calendar.getInstance()
                    startOfDay(calendar)
                    createDue(calendar)
                }
                TOMORROW -> {
                    val calendar = Calendar.getInstance()
                    nextDay(calendar)
                    createDue(calendar)
                }
                THIS_WEEK -> {
                    val calendar = Calendar.getInstance()
                    previousWeek(calendar)
                    createDue(calendar, true)
                }
                LATER -> {
                    val calendar = Calendar.getInstance()
                    nextWeek(calendar)
                    createDue(calendar, isOtherFlag = true)
                }
            }
        }

        companion object {
            /**
             * Full weekday name, two-digit day, standalone full month name and four-digit year;
             * the locale is fixed when the companion is first loaded, so a later locale change is
             * not picked up here.
             */
            private val dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd LLLL yyyy", Locale.getDefault())

            /**
             * Branches are tried in order, so a due whose date matches today's computed date
             * resolves to TODAY whatever its flags. THIS_WEEK and LATER also need isThisWeek or
             * isLater, so a due with the LATER date but isLater false falls through to CUSTOM.
             */
            fun resolveOption(due: Due?): ScheduleOption = when {
                due == null -> UNSCHEDULED
                due.date == TODAY.getDueForOption()!!.date -> TODAY
                due.date == TOMORROW.getDueForOption()!!.date -> TOMORROW
                due.date == THIS_WEEK.getDueForOption()!!.date && due.isThisWeek -> THIS_WEEK
                due.date == LATER.getDueForOption()!!.date && due.isLater -> LATER
                else -> CUSTOM
            }

            /**
             * With a null entry, null == "" is false and all six options are returned; UNSCHEDULED
             * is dropped only when the list is exactly the empty string.
             */
            operator fun get(entry: Action?): List<ScheduleOption> {
                val hideUnscheduled = entry?.list == ""
                return values().filterNot { hideUnscheduled && it == UNSCHEDULED }
            }
        }
    }

    /**
     * ListView adapter for the schedule choices
     */
    inner class ScheduleOptionAdapter(
            private var due: Due?,
            private val layoutResId: Int = R.layout.list_item_dialog_option
    ) : ArrayAdapter<ScheduleOption>(App.requireContext(), layoutResId), AdapterView.OnItemClickListener {
        /**
         * Fixed when the adapter is built, so the row count and each option's position do not
         * follow later changes to the action's list.
         */
        private val options = ScheduleOption[action]
        var selectedOption: ScheduleOption = ScheduleOption.UNSCHEDULED
            private set

        init {
            // Starts on the option that matches the due the adapter was built with, so the first
            // getView pass ticks the right row.
            selectedOption = ScheduleOption.resolveOption(due)
        }

        private fun onOptionChosen(scheduleOption: ScheduleOption) {
            // CUSTOM always passes so a date picked in the calendar refreshes its row text even
            // when CUSTOM was already checked; any other option is ignored when it is already
            // selected.
            if (scheduleOption == ScheduleOption.CUSTOM || selectedOption != scheduleOption) {
                // Row views are looked up by option position, and the ItemViewHolder stored in
                // each row's tag is what gets re-checked.
                val updated = {
                    val previousSelected = scheduleListView.getChildAt(options.indexOf(selectedOption))
                    val currentSelected = scheduleListView.getChildAt(options.indexOf(scheduleOption))
                    // An option the list hides (UNSCHEDULED for an action with no list) has no row.
                    (previousSelected?.tag as ItemViewHolder?)?.setChecked(false)
                    val holder = currentSelected.tag as ItemViewHolder
                    holder.setChecked(true)
                    holder.itemExtraTextView.text = scheduleOption.formatDue(due)
                    animateRepeats(scheduleOption != ScheduleOption.UNSCHEDULED, true)
                    selectedOption = scheduleOption
                }
                // Before the list view exists the update is deferred until the next global layout
                // of the sheet, so rows are touched only once they are laid out.
                if (scheduleListView != null) {
                    updated()
                } else {
                    constraintLayout.runOnGlobalLayout(updated);
                }
                if (scheduleOption != ScheduleOption.CUSTOM)
                    // CUSTOM emits nothing here; its due arrives later through updateDue once the
                    // calendar dialog has changed the action.
                    scheduleSubject.onNext(ScheduleDate(scheduleOption.getDueForOption()))
            }
        }

        override fun getPosition(item: ScheduleOption?): Int {
            return options.indexOf(item)
        }

        override fun getCount(): Int {
            return options.size
        }

        override fun getItem(position: Int): ScheduleOption {
            return options[position]
        }

        /**
         * Reuses convertView when given and keeps its ItemViewHolder in the view tag, so
         * findViewById and bindColors run once per inflated row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            lateinit var holder: ItemViewHolder
            lateinit var view: View
            val item = getItem(position)
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
                holder = ItemViewHolder().apply {
                    tickImage = view.findViewById(R.id.tickImage)
                    itemTextView = view.findViewById(R.id.itemTextView)
                    itemExtraTextView = view.findViewById(R.id.itemExtraTextView)
                    arrowImage = view.findViewById(R.id.arrowImage)
                    bindColors()
                }
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ItemViewHolder
            }

            holder.itemTextView.text = item.getLabel()
            val itemExtra = item.formatDue(due)
            holder.itemExtraTextView.text = itemExtra
            // The arrow stays hidden but still takes its space, so the extra text lines up across
            // rows.
            holder.arrowImage.visibility = View.INVISIBLE
            holder.setChecked(item == selectedOption)
            return view
        }

        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // CUSTOM opens a calendar dialog instead of choosing directly; every other row goes
            // through onOptionChosen.
            when (options[position]) {
                ScheduleOption.CUSTOM ->
                    showOn(CalendarDialogFragment.newInstance(action!!, isCustomTheme))
                else ->
                    onOptionChosen(options[position])
            }
        }

        /**
         * Storing the new due first matters because onOptionChosen formats the CUSTOM row text
         * from it.
         */
        fun updateDue(newDue: Due?) {
            due = newDue
            val newOption = ScheduleOption.resolveOption(newDue)
            // Repeats are revealed for any resolved option except UNSCHEDULED before the selection
            // moves.
            if (newOption != ScheduleOption.UNSCHEDULED) {
                animateRepeats(true, true)
            }
            onOptionChosen(newOption)
        }
    }

    inner class RepeatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Tapping the repeats row opens the repeat editor for the current action in the same
            // theme.
            itemView.setOnClickListener { showOn(DetailSchedulePresenter.getInstance(action!!, isCustomTheme)) }
            itemView.tickImage.tintImage(action)
            itemView.arrowImage.tintImage(action)
            itemView.itemTextView.tintText(action)
            itemView.itemExtraTextView.tintText(action)
        }

        /**
         * The tick is made invisible rather than gone, so the text lines up with the schedule rows
         * above.
         */
        fun bindRepeatsText(repeatsText: String) {
            itemView.tickImage.visibility = View.INVISIBLE
            itemView.itemTextView.text = repeatsText
        }
    }

    inner class RepeatsAdapter : RecyclerView.Adapter<RepeatsViewHolder>() {

        private fun getRepeatsText(): String {
            // Falls back to the repeats-off string whenever formatRepeat returns null.
            val formatRepeat = formatRepeat(resources, action)
            return formatRepeat ?: getString(R.string.repeats_off)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepeatsViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.list_item_dialog_option, parent, false)
            return RepeatsViewHolder(view)
        }

        override fun onBindViewHolder(holder: RepeatsViewHolder, position: Int) {
            holder.bindRepeatsText(getRepeatsText())
        }

        /**
         * The repeats list always holds exactly one row.
         */
        override fun getItemCount(): Int = 1
    }

    private var dismissListener: DismissListener? = null
    private var scheduleAdapter: ScheduleOptionAdapter? = null
    private var repeatsAdapter: RepeatsAdapter? = null
    /**
     * All picks from the adapter flow through this subject into observeScheduleChanges.
     */
    private val scheduleSubject = scheduleDateSubject
    private var tag: String? = ActionDetailsDialog.getClassTag()
    private var repeatsVisible: Boolean = false
    /**
     * Open so a subclass can supply a different way of computing the display index for a due.
     */
    open val nextIndexFunction: KFunction1<Due?, Single<Long>> = ::nextScheduleDisplayIndex

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_action_schedule, container, false) as ConstraintLayout
        constraintLayout = view
        return constraintLayout
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is set only when the hosting context implements DismissListener; otherwise
        // dismiss requests are not forwarded.
        if (context is DismissListener) {
            dismissListener = context
        }
    }

    override fun onActionChanged(old: Action, new: Action) {
        super.onActionChanged(old, new)
        bindViews()
        // May emit a new schedule through onOptionChosen when the new due maps to a different
        // option.
        scheduleAdapter?.updateDue(new.due)
        repeatsRecyclerView.adapter?.notifyDataSetChanged()
        // Runs after updateDue so the final, unanimated position reflects whether the new action
        // has a due.
        animateRepeats(new.due != null, animate = false)
    }

    open fun setTagText(tagText: String?) {
        tag = tagText
    }

    override fun onDismissClicked() {
        // Only a sheet opened as the entry point tells its host to close; a nested one just
        // dismisses itself.
        if (isEntryPoint) {
            dismissListener?.onDismissRequested()
        }
        super.onDismissClicked()
    }

    override fun onCancel(dialog: DialogInterface) {
        if (isEntryPoint) {
            dismissListener?.onDismissRequested()
            disposeAndFocus()
        }
        super.onCancel(dialog)
    }

    override val fragmentTag: String get() = TAG!!

    override val parentTag: String? get() = tag

    private fun setRepeatsAdapter(adapter: RepeatsAdapter) {
        repeatsAdapter = adapter
    }

    private fun setScheduleAdapter(adapter: ScheduleOptionAdapter) {
        scheduleAdapter = adapter
    }

    /**
     * repeatsVisible is set before reading hiddenTranslation, which depends on it. Example: with a
     * repeats section 96 px tall, hiding moves translationY to 96f and showing moves it to 0f.
     */
    private fun animateRepeats(visible: Boolean, animate: Boolean) {
        repeatsVisible = visible
        val endValue = hiddenTranslation
        if (animate) {
            // A non-bouncy, medium-stiffness spring animates the slide; the unanimated branch sets
            // the value at once and requests a layout.
            val translationAnim = SpringAnimation(constraintLayout, DynamicAnimation.TRANSLATION_Y, endValue).apply {
                spring.dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
                spring.stiffness = SpringForce.STIFFNESS_MEDIUM
            }
            translationAnim.start()
        } else {
            constraintLayout.apply {
                translationY = endValue
                requestLayout()
            }
        }
    }

    override fun setUpListeners() {
        scheduleHeader.text = getString(R.string.details_schedule_header)
        repeatsHeader.text = getString(R.string.details_repeats_header)
        buttonDown.setOnClickListener { this@ScheduleDialog.onDismissClicked() }
        // The adapter is built before being assigned so it is the same instance that serves as
        // both data source and click listener.
        setScheduleAdapter(ScheduleOptionAdapter(action?.due))
        scheduleListView.adapter = scheduleAdapter
        scheduleListView.onItemClickListener = scheduleAdapter
        setRepeatsAdapter(RepeatsAdapter())
        repeatsRecyclerView.apply {
            adapter = repeatsAdapter
            layoutManager = LTRLinearLayoutManager(context)
        }
        // Deferred to the first global layout because repeatsLayout has no height before then,
        // which would make the hidden offset zero.
        constraintLayout.runOnGlobalLayout { animateRepeats(action?.due != null, false) }
    }

    // Shown repeats need no offset; otherwise the sheet is pushed down by the repeats section's height
    override val hiddenTranslation: Float
        get() = if (repeatsVisible) 0f else repeatsLayout.height.toFloat()

    override fun bindViews() {
        tintBackground(action)
        buttonDown.tintImage(action)
        listOf(
                scheduleHeader,
                repeatsHeader
        ).forEach { it.tintText(action) }
    }

    override fun loadContent() {
        observeScheduleChanges()
    }

    private fun observeScheduleChanges() {
        // switchMapSingle drops the pending index lookup when a newer schedule arrives, so only
        // the latest pick is persisted.
        scheduleSubject
                .switchMapSingle { schedule ->
                    nextIndexFunction
                            .invoke(schedule.due)
                            .map { schedule.due to it }
                }.subscribe {
                    val (newSchedule, selectedIndex) = it
                    // The copy carries the new due, its display index and the current UTC time in
                    // epoch seconds as the update time.
                    persistUpdater.invoke(
                            action!!,
                            action!!.copy(
                                    lastUpdatedAtUntyped = Clock.systemUTC().instant().epochSecond,
                                    dueUntyped = newSchedule,
                                    scheduleDisplayIndexUntyped = selectedIndex
                            )
                    )
                    // Clearing the due also removes the action's repeats.
                    if (newSchedule == null) {
                        repeatsDeleter(action!!.repeats)
                    }
                }.addTo(disposables)
    }

    interface DismissListener {
        fun onDismissRequested()
    }

    companion object FACTORY {
        private val TAG: String? = ScheduleDialog::class.simpleName

        fun getTag() = TAG!!

        fun newInstance(action: Action, isEntryPoint: Boolean = false, isCustomTheme: Boolean = false): ScheduleDialog {
            val dialog = ScheduleDialog()
            dialog.isCustomTheme = isCustomTheme
            dialog.isEntryPoint = isEntryPoint
            if (dialog.isEntryPoint) {
                // An entry-point sheet has no parent, so its parentTag becomes null instead of the
                // details dialog's class tag.
                dialog.setTagText(null)
            }
            dialog.putActionArgument(action)
            dialog.applyTheme(isCustomTheme)
            return dialog
        }

        fun getClassTag(): String? = TAG
    }
}

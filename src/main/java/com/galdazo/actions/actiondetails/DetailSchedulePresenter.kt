/*
 * Edits the recurrence of an action's first repeat and shows it. bindViews and the two
 * OptionsAdapters read the current rule through the rule getter, and loadContent binds the
 * interval and ends sections from one action stream per section type. Each user input goes to a
 * handler, and every handler funnels into updateRule. updateRule rebuilds the rule string, puts it
 * on the repeat and hands the changed action to persistUpdater. The new action then reaches
 * onActionChanged, which rebinds the views. The only local state is endsAfter, the stepper count
 * kept for the "ends after" option.
 */
package com.galdazo.actions.actiondetails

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
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.RepeatMode
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.newIdentifier
import com.galdazo.actions.ui.views.NumberStepper
import com.galdazo.actions.ui.views.WeekdaysSelector
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.RecurrenceRule
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Weekday
import org.dmfs.rfc5545.recur.Freq
import org.threeten.bp.DayOfWeek
import org.dmfs.rfc5545.recur.RecurrenceRule as Rule

/**
 * The repeat editor: frequency, interval, the weekdays of a weekly repeat and when the repeat
 * ends. Every change rewrites the RRULE of the action's first repeat through persistUpdater.
 */
class DetailSchedulePresenter : ActionDetailsBottomSheet(), RepeatChangeListener {

    /**
     * One value per section that loadContent subscribes for and bindSummary fills in.
     */
    enum class RepeatViewHolderType { IntervalViewHolderType, EndsAfterNumberViewHolderType, EndsOnADateViewHolderType }

    /**
     * Called by ScheduleDateFragment with the picked date; dateListener below writes it into the
     * rule.
     */
    interface DateSelectListener {
        fun onDateSelected(type: Int, year: Int, month: Int, day: Int)
    }

    /**
     * Indexed by the frequency row position, so row n selects frequencies[n]; the rows of
     * R.array.repeat_frequencies must follow this order.
     */
    private val frequencies = listOf(Freq.DAILY, Freq.WEEKLY, Freq.MONTHLY, Freq.YEARLY)
    private val frequencyAdapter = OptionsAdapter(R.array.repeat_frequencies, ::onFrequencySelected)
    private val endsAdapter = OptionsAdapter(R.array.repeat_ends_options, ::onEndsSelected)

    /**
     * The last count chosen on the daysPicker stepper, starting at 1. It is kept even while the
     * rule does not end after a count, and it is applied when that option is picked.
     */
    private var endsAfter = 1

    /**
     * Recomputed on every access from the action's first repeat, so two reads inside one method
     * can differ if the action changes between them.
     */
    private val rule get() = RecurrenceRule(action?.repeats?.firstOrNull()?.rule ?: "")

    override val fragmentTag: String
        get() = TAG

    override val parentTag: String?
        get() = ScheduleDialog.getClassTag()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        constraintLayout = inflater.inflate(R.layout.dialog_action_repeat, container, false) as ConstraintLayout
        return constraintLayout
    }

    /**
     * Runs on setup and again from onActionChanged. It seeds the weekday selector from the rule's
     * days and re-notifies both option lists, so the ticks follow selectedOption.
     */
    override fun bindViews() {
        val view = requireView()
        tintBackground(action)
        tintImage(view.findViewById<ImageButton>(R.id.buttonDown), action)
        listOf(R.id.frequencyTitle, R.id.intervalTitle, R.id.textIntervalSpacer, R.id.repeatOnTitle, R.id.endsTitle)
                .forEach { tintText(view.findViewById<TextView>(it), action) }
        listOf(R.id.itemStepper, R.id.daysPicker).forEach {
            view.findViewById<NumberStepper>(it).setColors(resolveBackgroundColor(action), resolveTextColor(action))
        }
        view.findViewById<WeekdaysSelector>(R.id.repeatOnWeekdaySelector).apply {
            setColors(resolveBackgroundColor(action), resolveTextColor(action))
            setValues(rule.days.toSet())
        }
        // A rule with no repeat hides the weekday row whatever its frequency reports.
        val weekly = !rule.isNever && rule.frequency == RecurrenceRule.Frequency.Weekly
        listOf(R.id.repeatOnTitle, R.id.repeatOnWeekdaySelector).forEach {
            view.findViewById<View>(it).visibility = if (weekly) View.VISIBLE else View.GONE
        }
        frequencyAdapter.notifyDataSetChanged()
        endsAdapter.notifyDataSetChanged()
    }

    override fun setUpListeners() {
        val view = requireView()
        view.findViewById<ImageButton>(R.id.buttonDown).setOnClickListener { close() }
        view.findViewById<RecyclerView>(R.id.frequencyOptions).apply {
            adapter = frequencyAdapter
            layoutManager = LTRLinearLayoutManager(context)
        }
        view.findViewById<RecyclerView>(R.id.endsOptions).apply {
            adapter = endsAdapter
            layoutManager = LTRLinearLayoutManager(context)
        }
        view.findViewById<NumberStepper>(R.id.itemStepper).setNumberStepperListener(::onIntervalSelected)
        // The count is always remembered. It is written only when the rule already ends after a
        // different count, so moving the stepper while the repeat is endless or ends on a date
        // just stores it for option 1.
        view.findViewById<NumberStepper>(R.id.daysPicker).setNumberStepperListener { count ->
            endsAfter = count
            if (rule.count != null && rule.count != count) updateRule { setCount(count) }
        }
        // Writes only when the selection differs from the rule. An empty selection becomes a null
        // BYDAY part rather than an empty list.
        view.findViewById<WeekdaysSelector>(R.id.repeatOnWeekdaySelector).setWeekdaySelectorListener { days ->
            if (days != rule.days.toSet()) updateRule { byDayPart = days.map { Rule.WeekdayNum(0, it.toWeekday()) }.ifEmpty { null } }
        }
    }

    /**
     * Each section's stream starts with the current action, so it binds at once instead of waiting
     * for the first change. Values are bound on the main thread, and the subscriptions go into
     * disposables with the sheet's other work.
     */
    override fun loadContent() {
        // Each section follows its part of the rule; a repeat-less action keeps the defaults.
        RepeatViewHolderType.values().forEach { type ->
            actionStreamProvider(action!!.identifier)
                    .startWith(action!!)
                    .map(RepeatSummaryMapper(type))
                    .filter(NonEmptyFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ConsumerAdapter { bindSummary(type, it as Map<*, *>) }, ErrorHandlerReference(this)::invoke)
                    .addTo(disposables)
        }
    }

    /**
     * The summary map is keyed by section. The interval unit is looked up by the Frequency
     * ordinal, so R.array.repeat_interval_units must follow that enum's order. A missing "Ends
     * After" value leaves the stepper unchanged, and the date section only rebinds the ends rows
     * so the shown end date refreshes.
     */
    private fun bindSummary(type: RepeatViewHolderType, summary: Map<*, *>) {
        val view = requireView()
        when (type) {
            RepeatViewHolderType.IntervalViewHolderType -> {
                view.findViewById<NumberStepper>(R.id.itemStepper).setValue(summary["Interval"] as Int)
                val frequency = summary["Frequency"] as RecurrenceRule.Frequency
                view.findViewById<TextView>(R.id.textIntervalSpacer).text =
                        "${summary["Interval"]} " + resources.getStringArray(R.array.repeat_interval_units)[frequency.ordinal]
            }
            RepeatViewHolderType.EndsAfterNumberViewHolderType ->
                (summary["Ends After"] as Int?)?.let { view.findViewById<NumberStepper>(R.id.daysPicker).setValue(it) }
            RepeatViewHolderType.EndsOnADateViewHolderType -> endsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The new action may carry a different rule, so the weekday row, the selector and the ticks
     * are rebound.
     */
    override fun onActionChanged(oldAction: Action, newAction: Action) {
        super.onActionChanged(oldAction, newAction)
        bindViews()
    }

    /**
     * Widened to public; the behaviour is the base class's.
     */
    public override fun onActionOnceAndStreamError(throwable: Throwable) {
        super.onActionOnceAndStreamError(throwable)
    }

    /**
     * frequency is the row position. Leaving weekly clears BYDAY, so picked weekdays do not stay
     * on a daily, monthly or yearly rule.
     */
    override fun onFrequencySelected(frequency: Int) {
        updateRule {
            setFreq(frequencies[frequency], true)
            if (frequencies[frequency] != Freq.WEEKLY) byDayPart = null
        }
    }

    /**
     * While the action has no repeat, any interval is written, which makes updateRule create a
     * daily rule with that interval.
     */
    override fun onIntervalSelected(interval: Int) {
        if (rule.isNever || rule.interval != interval) updateRule { this.interval = interval }
    }

    // 0: never ends, 1: ends after the stepper's count, 2: ends on a date picked in the calendar.
    private fun onEndsSelected(option: Int) {
        when (option) {
            0 -> updateRule { until = null }
            // Uses the stored stepper count, so a count set while another option was ticked takes
            // effect now.
            1 -> updateRule { setCount(endsAfter) }
            else -> showOn(ScheduleDateFragment.newInstance(action, true).also { it.listener = dateListener })
        }
    }

    /**
     * Handed to each date fragment opened from onEndsSelected; the picked day becomes the rule's
     * UNTIL part.
     */
    private val dateListener = object : DateSelectListener {
        override fun onDateSelected(type: Int, year: Int, month: Int, day: Int) {
            updateRule { until = DateTime(year, month, day) }
        }
    }

    /**
     * The single write path for the rule. It does nothing without an action. It starts from the
     * first repeat's rule, or from a daily rule when there is none, and applies change. It then
     * reuses that repeat, or creates one with a new identifier, count 0 and OnCompletion mode, and
     * stamps the new rule string and the current time. The action is persisted with only this
     * repeat in both repsUntyped and repeats, so any further repeats are dropped. Example: picking
     * interval 3 on an action without repeats persists one new repeat whose rule is daily with
     * interval 3.
     */
    private fun updateRule(change: Rule.() -> Unit) {
        val action = action ?: return
        val repeat = action.repeats.firstOrNull()
        // The !! relies on a rule that is not never coming from an existing first repeat.
        val newRule = if (rule.isNever) Rule(Freq.DAILY) else Rule(repeat!!.rule)
        newRule.change()
        val newRepeat = (repeat ?: Rep(identifierUntyped = newIdentifier(), ownerUntyped = action.owner,
                actionUntyped = action.identifier, countUntyped = 0L, modeUntyped = RepeatMode.OnCompletion.value))
                .copy(ruleUntyped = newRule.toString(), lastUpdatedAtUntyped = System.currentTimeMillis())
        persistUpdater(action, action.copy(repsUntyped = mapOf(newRepeat.identifier to true), repeats = setOf(newRepeat)))
    }

    /**
     * -1 matches no row, so nothing is ticked while the action has no repeat. The frequency list
     * uses the rule's Frequency ordinal. The ends list ticks 1 for a count, 2 for an end date and
     * 0 otherwise, with count checked first, so a rule holding both shows "after".
     */
    private fun selectedOption(options: Int): Int = when {
        rule.isNever -> -1
        options == R.array.repeat_frequencies -> rule.frequency.ordinal
        rule.count != null -> 1
        rule.until != null -> 2
        else -> 0
    }

    /**
     * DayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so value % 7 maps Sunday to index 0 and
     * Monday to 1; the Weekday order must therefore start with Sunday.
     */
    private fun DayOfWeek.toWeekday(): Weekday = Weekday.values()[value % 7]

    /**
     * Rows of a string array with a tick on the option the rule holds; the "on a date" row shows
     * the end date.
     */
    inner class OptionsAdapter(private val options: Int, private val onSelected: (Int) -> Unit) :
            RecyclerView.Adapter<OptionsAdapter.OptionHolder>() {

        inner class OptionHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                OptionHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_dialog_option, parent, false))

        /**
         * The string array is read again on each call, so the row count always follows the
         * resource passed as options.
         */
        override fun getItemCount() = resources.getStringArray(options).size

        override fun onBindViewHolder(holder: OptionHolder, position: Int) {
            val view = holder.itemView
            // Only the rule's row gets the tick; with -1 no row matches.
            val selected = selectedOption(options) == position
            view.findViewById<TextView>(R.id.itemTextView).apply {
                text = resources.getStringArray(options)[position]
                tintText(this, action)
            }
            view.findViewById<TextView>(R.id.itemExtraTextView).apply {
                // Only row 2 of the ends list carries text, the formatted end date or "" when
                // there is none, and it is visible only while that row is ticked.
                text = if (options == R.array.repeat_ends_options && position == 2) rule.until?.format(LongDateFormatProvider()) ?: "" else ""
                visibility = if (selected) View.VISIBLE else View.INVISIBLE
                tintText(this, action)
            }
            view.findViewById<ImageView>(R.id.tickImage).apply {
                visibility = if (selected) View.VISIBLE else View.INVISIBLE
                tintImage(this, action)
            }
            view.findViewById<ImageView>(R.id.arrowImage).visibility = View.INVISIBLE
            // The position is read at click time, so a row that moved since binding still reports
            // where it now is.
            view.setOnClickListener { onSelected(holder.adapterPosition) }
        }
    }

    companion object {
        val TAG: String = DetailSchedulePresenter::class.java.simpleName

        /**
         * The action argument and theme flag are set before the sheet is shown, so its set-up can
         * read them.
         */
        fun getInstance(action: Action, isCustomTheme: Boolean): DetailSchedulePresenter =
                DetailSchedulePresenter().apply {
                    putActionArgument(action)
                    this.isCustomTheme = isCustomTheme
                }
    }
}

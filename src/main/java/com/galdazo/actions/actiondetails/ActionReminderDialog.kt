/*
 * Shows a bottom sheet where the user sets two reminders for the inherited action: a time-of-day
 * reminder on the day and a beforehand reminder at a chosen offset. The switch, the time step
 * buttons, the day-part labels, the time slider and the offset list each build or update a Rem and
 * push it into remPublisher or remDeletionPublisher. The subscriptions started in loadContent
 * rebuild the action's reminder set, persist it through persistUpdater and, for Rems whose
 * actionUntyped is null or empty, also replace the local action. onViewCreated binds the stored
 * state before it attaches the listeners, and setUpListeners adds the slider only after the first
 * layout pass gives a width. Views are looked up through requireView on every call, so these
 * methods need the view to exist.
 */
package com.galdazo.actions.actiondetails

import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.cardTextColor
import com.galdazo.actions.model.color
import com.galdazo.actions.model.textColor
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.newIdentifier
import com.galdazo.actions.ui.details.reminders.BeforehandReminderDialog
import com.galdazo.actions.ui.details.reminders.ReminderTimeSlider
import com.galdazo.actions.ui.details.reminders.TimeOfDay
import com.galdazo.actions.ui.details.reminders.dayPartOf
import com.galdazo.actions.ui.details.reminders.getRemPublisher
import com.galdazo.actions.ui.details.reminders.hoursToMinutes
import com.galdazo.actions.ui.details.reminders.minutesToHours
import com.galdazo.actions.ui.details.reminders.parseTime
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import com.galdazo.actions.util.halve
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Reads and replaces the inherited action property, and every subscription it makes is added to
 * the inherited disposables.
 */
class ActionReminderDialog : ActionDetailsBottomSheet() {
    /**
     * Carries Rems to remove from the action; fed by switching the reminder off and by picking a
     * beforehand row that maps to no offset.
     */
    private val remDeletionPublisher = PublishSubject.create<Rem>()
    /**
     * Carries new or changed Rems; fed by the time buttons, day-part labels, slider, switch and
     * beforehand rows, then debounced per reminder kind in subscribeRemPublisher.
     */
    private val remPublisher = getRemPublisher()

    /**
     * Called once in onViewCreated; each minute value from the returned stream is shown through
     * updateTimeText.
     */
    private val timeSource = ConnectableReminderProperty::get

    /**
     * Both subscriptions must exist before any control emits, because a PublishSubject does not
     * replay items sent before a subscriber arrives.
     */
    public override fun loadContent() {
        subscribeRemPublisher()
        subscribeRemDeletions()
    }

    /**
     * Stays null until the global layout callback in setUpListeners builds the slider, so the ?.
     * calls skip slider animation for taps made before then.
     */
    private var remindersGraph: ReminderTimeSlider? = null
    private var listener: ReminderDialogListener? = null
    /**
     * Returned as parentTag; newInstance sets it to null for an entry-point dialog.
     */
    private var screenName: String? = ActionDetailsDialog.tagName

    /**
     * For each Rem, doOnNext persists the change first and the subscribe block then updates local
     * state, in that order.
     */
    private fun subscribeRemDeletions() {
        remDeletionPublisher
            .doOnNext { rem ->
                val action = action!!
                // Removal is by identifier, so the stored copy is dropped even if it differs from
                // the emitted Rem in other fields; action!! throws when no action is set.
                val newReminders = action.reminders.filter { it.identifier != rem.identifier }.toSet()
                // remsUntyped is rebuilt from scratch as an identifier-to-true map, so it always
                // lists exactly the remaining reminders.
                val newAction = action.copy(
                    reminders = newReminders,
                    remsUntyped = newReminders.map { it.identifier to true }.toMap()
                )
                persistUpdater(action, newAction)
                // Only the single removed Rem is handed to remindersDeleter, after the action
                // update has been persisted.
                remindersDeleter(setOf(rem))
            }
            .subscribe { rem: Rem ->
                if (rem.actionUntyped == null || (rem.actionUntyped as? String)?.isEmpty() == true) {
                    // computeReminders first puts rem in place of any reminder with the same
                    // identifierUntyped, and the minus then drops rem itself, so both the old and
                    // the emitted copy are gone.
                    val set: Set<Rem> = computeReminders(rem) - rem
                    val action = action
                    // The local action is replaced only for a Rem without an actionUntyped value;
                    // otherwise the action stays until an update arrives through onActionChanged.
                    this.action = (
                        action?.copy(
                            reminders = set,
                            remsUntyped = set.map { reminder: Rem -> reminder.identifier to true }
                                .toMap()
                        )
                    )
                }
            }.addTo(disposables)
    }

    /**
     * Runs on the main thread after observeOn, so action and the views are read there; the
     * grouping key is whether timeUntyped is set.
     */
    private fun subscribeRemPublisher() {
        // Debounced by 1000 ms for each kind of reminder (on the day, beforehand), so only the last
        // Rem of a kind in a burst with no one-second gap reaches persistUpdater. The earlier Rems
        // of that kind are dropped, not queued; a Rem of the other kind is kept.
        remPublisher
            .groupBy { it.timeUntyped != null }
            .flatMap { it.debounce(1000, TimeUnit.MILLISECONDS) }
            .observeOn(AndroidSchedulers.mainThread()).doOnNext { rem: Rem ->
                val reminders: Set<Rem> = computeReminders(rem)
                // Persists the old action against a copy whose reminders include the emitted Rem;
                // action!! throws if no action is set.
                persistUpdater(
                    action!!,
                    action!!.copy(
                        reminders = reminders,
                        remsUntyped = reminders.map { reminder: Rem ->
                            Pair(
                                reminder.identifier,
                                true
                            )
                        }.toMap()
                    )
                )
            }
            .subscribe {
                // Same guard as in subscribeRemDeletions: the local copy is updated only when
                // actionUntyped is null or an empty string.
                if (it.actionUntyped == null || (it.actionUntyped as? String)?.isEmpty() == true) {
                    val reminders: Set<Rem> = computeReminders(it)
                    this.action = (
                        action?.copy(
                            reminders = reminders,
                            remsUntyped = reminders.map { reminder: Rem ->
                                Pair(
                                    reminder.identifier,
                                    true
                                )
                            }.toMap()
                        )
                    )
                }
            }.addTo(disposables)
    }

    /**
     * Loads the switch, time text and offset list from the stored reminders; a Rem with null time
     * and offset stands in when none exists or it belongs to another action.
     */
    private fun bindReminderState() {
        val onTheDayReminder: Rem = action?.onTheDayReminder()
            ?.takeIf { it.action == action?.identifier }
            ?: Rem(dateOffsetUntyped = null, timeUntyped = null)
        val beforehandReminder = action?.beforehandReminder()
            ?.takeIf { it.action == action?.identifier }
            ?: Rem(dateOffsetUntyped = null, timeUntyped = null)

        val reminderEnabled = onTheDayReminder.timeUntyped != null
        // Set here before onViewCreated attaches the switch listener, so this does not emit a Rem
        // or delete one.
        requireView().findViewById<Switch>(R.id.reminderOnOffSwitch).isChecked = reminderEnabled
        // Integer division by 60, so a time of 32400 gives 540 and any remainder under 60 is
        // dropped.
        updateTimeText((onTheDayReminder.time / 60L).toInt())

        populateBeforehandOptions(beforehandReminder.dateOffset)
    }

    /**
     * Reuses the action's own beforehand reminder and keeps its identifier, so computeReminders
     * replaces it instead of adding a second one.
     */
    private fun createBeforehandReminder(dateOffset: Int?): Rem {
        val sourceAction = action
        return sourceAction?.beforehandReminder()
            ?.takeIf { it.action == action?.identifier }
            ?.copy(dateOffsetUntyped = dateOffset, lastUpdatedAtUntyped = System.currentTimeMillis())
            ?: Rem(
                newIdentifier(),
                action?.owner!!,
                sourceAction?.identifier,
                dateOffset,
                System.currentTimeMillis(),
                null
            )
    }

    /**
     * Same reuse rule as createBeforehandReminder, but the copy changes timeUntyped and keeps the
     * date offset.
     */
    private fun createOnTheDayReminder(time: Int?): Rem {
        val sourceAction = action
        return sourceAction?.onTheDayReminder()
            ?.takeIf { it.action == action?.identifier }
            ?.copy(lastUpdatedAtUntyped = System.currentTimeMillis(), timeUntyped = time)
            ?: Rem(
                newIdentifier(),
                action?.owner!!,
                sourceAction?.identifier,
                null,
                System.currentTimeMillis(),
                time
            )
    }

    /**
     * With reminders {A, B}, a Rem sharing A's identifierUntyped yields {rem, B}, and a Rem with a
     * new identifier yields {rem, A, B}.
     */
    private fun computeReminders(rem: Rem): Set<Rem> {
        val replaced = action?.reminders?.find { it.identifierUntyped == rem.identifierUntyped }
        val newReminders: Set<Rem> = if (replaced != null) {
            // Reached only when action is set, since replaced would be null otherwise.
            setOf(rem) + (action!!.reminders - replaced)
        } else {
            // With no action this branch is taken and action!! throws.
            setOf(rem) + action!!.reminders
        }
        return newReminders
    }

    /**
     * Offsets matching one of the fixed ReminderOffset values select that row; every other value
     * selects the CUSTOM row.
     */
    private fun populateBeforehandOptions(dateOffset: Long) {
        // The order of this array must match the ReminderOffset indexes, since the selected row is
        // chosen by position.
        val beforehandItems = resources.getStringArray(R.array.beforehand_options).toList()
        val selectedIndex: Int
        when (dateOffset) {
            ReminderOffset.NONE.days -> {
                selectedIndex = ReminderOffset.NONE.index
            }

            ReminderOffset.ONE_DAY.days -> {
                selectedIndex = ReminderOffset.ONE_DAY.index
            }

            ReminderOffset.THREE_DAYS.days -> {
                selectedIndex = ReminderOffset.THREE_DAYS.index
            }

            ReminderOffset.ONE_WEEK.days -> {
                selectedIndex = ReminderOffset.ONE_WEEK.index
            }

            ReminderOffset.ONE_MONTH.days -> {
                selectedIndex = ReminderOffset.ONE_MONTH.index
            }

            else -> {
                selectedIndex = ReminderOffset.CUSTOM.index
            }
        }

        // Exactly one option is flagged selected, the one at selectedIndex.
        val options: List<ReminderOption> = beforehandItems.mapIndexed { index, option ->
            ReminderOption(
                option,
                index == selectedIndex
            )
        }
        // A new adapter and layout manager are set on each call, so earlier selection state in the
        // list is discarded.
        requireView().findViewById<RecyclerView>(R.id.repeatsRecyclerView).adapter =
            RemindersAdapter(options, selectedIndex)
        requireView().findViewById<RecyclerView>(R.id.repeatsRecyclerView).layoutManager =
            LTRLinearLayoutManager(requireContext())
    }

    /**
     * The chosen label gets the period background filled with darkColor and text in lightColor;
     * the other labels lose their background and use textColor.
     */
    private fun highlightDayPart(action: Action?, partOfDay: TimeOfDay) {
        val view: View = requireView()
        val morning = view.findViewById<TextView>(R.id.textMorning)
        val afternoon = view.findViewById<TextView>(R.id.textAfternoon)
        val evening = view.findViewById<TextView>(R.id.textEvening)
        // The cast throws if the resource is not a GradientDrawable.
        val drawable = ContextCompat
            .getDrawable(
                requireContext(),
                R.drawable.reminder_period_day_background
            ) as GradientDrawable
        val style = resolveTheme()
        val darkColor =
            action?.cardTextColor ?: style.textColor
        // Falls back to the theme background colour when the action has no list colour.
        val lightColor =
            action?.actionsList?.color ?: style.backgroundColor
        drawable.setColor(darkColor)
        val textColor =
            action?.cardTextColor ?: style.textColor

        when (partOfDay) {
            TimeOfDay.MORNING -> {
                morning.background = drawable
                morning.setTextColor(lightColor)
                afternoon.background = null
                afternoon.setTextColor(textColor)
                evening.background = null
                evening.setTextColor(textColor)
            }

            TimeOfDay.AFTERNOON -> {
                morning.background = null
                morning.setTextColor(textColor)
                afternoon.background = drawable
                afternoon.setTextColor(lightColor)
                evening.background = null
                evening.setTextColor(textColor)
            }

            TimeOfDay.EVENING -> {
                morning.background = null
                morning.setTextColor(textColor)
                afternoon.background = null
                afternoon.setTextColor(textColor)
                evening.background = drawable
                evening.setTextColor(lightColor)
            }

            // No day part clears all three labels, for example when no reminder time is set.
            TimeOfDay.NONE -> {
                morning.background = null
                morning.setTextColor(textColor)
                afternoon.background = null
                afternoon.setTextColor(textColor)
                evening.background = null
                evening.setTextColor(textColor)
            }

            else -> {}
        }
    }

    /**
     * Turns minutes since midnight into a 12-hour clock text plus an AM or PM label, then
     * highlights the matching day part.
     */
    private fun updateTimeText(timeMinutes: Int) {
        var hour = timeMinutes.minutesToHours()
        // The minute part is the remainder within the hour and is printed with two digits, so a
        // remainder of 5 shows as 05.
        val minute = timeMinutes % 1.hoursToMinutes()
        val meridiem: String

        // Within the first hour the hour reads 12 AM; from hour 12 to just before 13 it reads 12
        // PM; later hours have 12 subtracted.
        if (timeMinutes < 1.hoursToMinutes()) {
            hour = 12
            meridiem = "AM"
        } else if (timeMinutes < 12.hoursToMinutes()) {
            meridiem = "AM"
        } else if (timeMinutes < 13.hoursToMinutes()) {
            hour = 12
            meridiem = "PM"
        } else {
            hour -= 12
            meridiem = "PM"
        }

        requireView().findViewById<TextView>(R.id.timeTextView).text =
            String.format("%d:%02d", hour, minute)
        requireView().findViewById<TextView>(R.id.format).text = meridiem
        highlightDayPart(action, timeMinutes.dayPartOf())
    }

    /**
     * The Rem passes through the per-kind debounce before it is persisted.
     */
    private fun emitOnTheDayTime(time: Int) {
        remPublisher.onNext(createOnTheDayReminder(time))
    }

    /**
     * When disabled, the time row and day-part labels are removed from layout, while the slider
     * frame stays visible but dimmed to half alpha and not clickable.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        val view: View = requireView()
        listOf(
            view.findViewById<LinearLayout>(R.id.timeLayout),
            view.findViewById<LinearLayout>(R.id.periodsDay)
        ).forEach { it.visibility = if (enabled) View.VISIBLE else View.GONE }
        view.findViewById<FrameLayout>(R.id.remindersGraph).also {
            it.isEnabled = enabled
            it.isClickable = enabled
            it.alpha = if (enabled) 1f else 0.5f
        }
        remindersGraph?.drawCircleIndicator = enabled
        // Redraw needed so the slider shows or hides its indicator at once.
        remindersGraph?.invalidate()
    }

    override fun setUpListeners() {
        val view: View = requireView()
        view.findViewById<TextView>(R.id.reminderOnTheDayTitle).text =
            getString(R.string.details_day_reminder_header)
        view.findViewById<TextView>(R.id.reminderBeforehandTitle).text =
            getString(R.string.details_beforehand_header)
        view.findViewById<ImageButton>(R.id.buttonDown).setOnClickListener {
            onDismissRequested()
        }
        view.findViewById<TextView>(R.id.textMorning).text = getString(R.string.morning)
        view.findViewById<TextView>(R.id.textAfternoon).text = getString(R.string.afternoon)
        view.findViewById<TextView>(R.id.textEvening).text = getString(R.string.evening)

        // Puts a start value in the time text before any reminder is bound.
        updateTimeText(0)
        val style = resolveTheme()
        // Only a custom theme takes the action list's text colour for the slider accent.
        val textColor = if (isCustomTheme) {
            action?.actionsList?.textColor ?: style.textColor
        } else {
            style.textColor
        }

        val remindersGraph: FrameLayout = view.findViewById(R.id.remindersGraph)
        // The slider size depends on the frame width, which is known only after layout, so it is
        // built in this callback.
        remindersGraph.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val remindersView = requireView().findViewById<FrameLayout>(R.id.remindersGraph)
                val viewWidth = remindersView.width.toFloat()
                val reminderGraph = ReminderTimeSlider(viewWidth, context)
                this@ActionReminderDialog.remindersGraph = reminderGraph
                val params = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    viewWidth.toInt().halve()
                )

                reminderGraph.setAccentColor(textColor)
                reminderGraph.listener = object : RepeatChangeListener {
                    // Picking on the slider persists the time; dragging between values only
                    // updates the text through onIntervalSelected.
                    override fun onFrequencySelected(frequency: Int) {
                        this@ActionReminderDialog.emitOnTheDayTime(
                            frequency.hoursToMinutes()
                        )
                    }

                    override fun onIntervalSelected(interval: Int) {
                        this@ActionReminderDialog.updateTimeText(interval)
                    }
                }

                // Positions the slider from the stored on-the-day reminder, using the same
                // fallback Rem as bindReminderState.
                val currentAction =
                    action?.onTheDayReminder()
                        ?.takeIf { it.action == action?.identifier }
                        ?: Rem(dateOffsetUntyped = null, timeUntyped = null)
                val reminderEnabled = currentAction.timeUntyped != null
                val timeMinutes = (currentAction.time / 60L).toInt()
                val timePoint = reminderGraph.pointForMinutes(timeMinutes)
                reminderGraph.drawCircleIndicator = reminderEnabled
                // A point at (0, 0) is treated as no position, so the slider is not animated
                // there.
                if (timePoint != null && !timePoint.equals(0, 0)) {
                    reminderGraph.animateTo(timePoint)
                }

                remindersGraph.addView(reminderGraph, params)
                // Removed after the first pass so only one slider is ever added to the frame.
                remindersGraph.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Tints every label and icon from the action, and runs again from onActionChanged, so the
     * colours follow action updates.
     */
    override fun bindViews() {
        tintBackground(action)
        val view: View = requireView()
        listOf(
            view.findViewById<TextView>(R.id.reminderOnTheDayTitle),
            view.findViewById<TextView>(R.id.reminderBeforehandTitle),
            view.findViewById<TextView>(R.id.timeDecrease),
            view.findViewById<TextView>(R.id.timeTextView),
            view.findViewById<TextView>(R.id.format),
            view.findViewById<TextView>(R.id.textMorning),
            view.findViewById<TextView>(R.id.textAfternoon),
            view.findViewById<TextView>(R.id.textEvening)
        ).forEach { tintText(it, action) }

        listOf(
            view.findViewById<ImageButton>(R.id.buttonDown),
            view.findViewById<ImageButton>(R.id.timeIncrease)
        ).forEach { tintImage(it, action) }

        val reminder = action?.onTheDayReminder()
            ?.takeIf { it.action == action?.identifier }
            ?: Rem(dateOffsetUntyped = null, timeUntyped = null)
        // Same integer division by 60 as bindReminderState to find the day part.
        highlightDayPart(action, (reminder.time / 60L).toInt().dayPartOf())
        val style = resolveTheme()
        val drawable = ContextCompat
            .getDrawable(
                requireContext(),
                R.drawable.reminder_period_day_background
            ) as GradientDrawable
        val tint = action?.actionsList?.textColor ?: style.textColor
        drawable.setTint(tint)

        // The switch track is tinted with the action list's text colour when there is one.
        val thumb = view.findViewById<Switch>(R.id.reminderOnOffSwitch).trackDrawable
        val tintColor = action?.actionsList?.textColor ?: style.textColor
        thumb.setTint(tintColor)
    }

    /**
     * simpleName is non-null for a named class, so the !! holds.
     */
    override val fragmentTag get() = TAG!!

    override val parentTag: String? get() = screenName

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView: View =
            inflater.inflate(R.layout.dialog_action_reminder, container, false)
        // Stores the card layout in the inherited constraintLayout field for use by the base
        // bottom sheet.
        constraintLayout = contentView.findViewById<ConstraintLayout>(R.id.layoutCard)
        return contentView
    }

    /**
     * The listener is set only when the host context implements ReminderDialogListener; otherwise
     * dismissals notify no one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ReminderDialogListener) {
            listener = context
        }
    }

    /**
     * Binding runs before the listeners are attached, so loading the stored state does not emit
     * Rems.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timeSource().subscribe { minutes: Int ->
            updateTimeText(minutes)

        }.addTo(disposables)
        bindReminderState()

        val switchView = view.findViewById<Switch>(R.id.reminderOnOffSwitch)
        // Shows or hides the time controls to match the switch state just loaded by
        // bindReminderState.
        setControlsEnabled(switchView.isChecked)

        listOf(
            view.findViewById<TextView>(R.id.textMorning) to TimeOfDay.MORNING,
            view.findViewById<TextView>(R.id.textAfternoon) to TimeOfDay.AFTERNOON,
            view.findViewById<TextView>(R.id.textEvening) to TimeOfDay.EVENING
        ).forEach { option ->
            option.first.setOnClickListener(ReminderPeriodClickListener(option, this))
        }

        // Reads the time back from the displayed text and meridiem, and steps down by 5 only while
        // it is above 0.
        view.findViewById<TextView>(R.id.timeDecrease).setOnClickListener {
            val currentTime = requireView().findViewById<TextView>(R.id.timeTextView).text.toString()
            val meridiem = requireView().findViewById<TextView>(R.id.format).text.toString()
            var timeMinutes = currentTime.parseTime(meridiem)

            if (timeMinutes > 0) {
                timeMinutes -= 5
                SoundPlayer.playSound(SoundEffect.TimePickerIncrementDown)
                updateTimeText(timeMinutes)
                // The text and slider take timeMinutes, while the Rem takes timeMinutes passed
                // through hoursToMinutes.
                emitOnTheDayTime(timeMinutes.hoursToMinutes())
                val timePoint: Point? = remindersGraph?.pointForMinutes(timeMinutes)

                if (timePoint != null && !timePoint.equals(0, 0)) {
                    remindersGraph?.animateTo(timePoint)
                }
            }
        }

        // Steps up by 5 in the same way, with the upper limit checked before the step.
        view.findViewById<ImageButton>(R.id.timeIncrease).setOnClickListener {
            val currentTime =
                requireView().findViewById<TextView>(R.id.timeTextView).text.toString()
            val meridiem = requireView().findViewById<TextView>(R.id.format).text.toString()
            var timeMinutes = currentTime.parseTime(meridiem)

            // 1435 is the last value that still allows a 5 minute step within the day
            if (timeMinutes < 1435) {
                timeMinutes += 5
                SoundPlayer.playSound(SoundEffect.TimePickerIncrementUp)
                updateTimeText(timeMinutes)
                emitOnTheDayTime(timeMinutes.hoursToMinutes())
                val timePoint = remindersGraph?.pointForMinutes(timeMinutes)

                if (timePoint != null && !timePoint.equals(0, 0)) {
                    remindersGraph?.animateTo(timePoint)
                }
            }
        }

        // Turning on places the slider at the default time, persists an on-the-day Rem and shows
        // that time; turning off sends the action's on-the-day reminder, if any, for deletion.
        switchView.setOnCheckedChangeListener { _, enabled ->
            val defaultMinutes = 9.hoursToMinutes()

            if (enabled) {
                val timePoint: Point? = remindersGraph?.pointForMinutes(defaultMinutes)
                if (timePoint != null && !timePoint.equals(0, 0)) {
                    remindersGraph?.animateTo(timePoint)
                }
                remPublisher.onNext(
                    createOnTheDayReminder(defaultMinutes.hoursToMinutes())
                )
                updateTimeText(defaultMinutes)
            } else {
                // Unlike the other lookups, this one does not check that the reminder's action
                // matches the current action.
                action?.onTheDayReminder()?.let { remDeletionPublisher.onNext(it) }
            }
            setControlsEnabled(enabled)
        }
    }

    /**
     * Only re-tints; the switch, time text and offset list are not rebound here.
     */
    override fun onActionChanged(oldAction: Action, updatedAction: Action) {
        super.onActionChanged(oldAction, updatedAction)
        bindViews()
    }

    fun setScreenNameValue(screen: String?) {
        screenName = screen
    }

    /**
     * Both the down button and a cancel tell the host that the reminder dialog closed.
     */
    override fun onDismissRequested() {
        super.onDismissRequested()
        listener?.onReminderDismissed()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onReminderDismissed()
    }

    /**
     * Each day-part label gets its own instance, holding that label's TimeOfDay.
     */
    private class ReminderPeriodClickListener(
        private val option: Pair<TextView, TimeOfDay>,
        private val dialog: ActionReminderDialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Shows the day part's minutes, persists them through hoursToMinutes and moves the
            // slider to that part, if it exists yet.
            dialog.updateTimeText(option.second.minutes)
            dialog.emitOnTheDayTime(option.second.minutes.hoursToMinutes())
            dialog.remindersGraph?.selectDayPart(option.second)
        }
    }

    companion object {
        /**
         * Also the fragment tag and the default key.
         */
        val TAG: String? = ActionReminderDialog::class.simpleName

        fun defaultKey() = TAG!!

        /**
         * The flags are set before isEntryPoint is read, so an entry-point dialog gets a null
         * screenName and parentTag.
         */
        fun newInstance(
            action: Action,
            entryPoint: Boolean,
            customTheme: Boolean
        ): ActionReminderDialog {
            val instance = ActionReminderDialog()
            instance.isEntryPoint = entryPoint
            instance.isCustomTheme = customTheme

            if (instance.isEntryPoint) {
                instance.setScreenNameValue(null)
            }

            // The action and the entry-point flag are stored as fragment arguments, not only in
            // fields.
            instance.putActionArgument(action)
            instance.putEntryPointArgument(entryPoint)
            return instance
        }
    }

    /**
     * The last row is the custom offset: it shows the arrow and opens BeforehandReminderDialog;
     * selectedIndex tracks the chosen row across clicks.
     */
    inner class RemindersAdapter(
        val options: List<ReminderOption>,
        private var selectedIndex: Int
    ) : RecyclerView.Adapter<RemindersAdapter.OptionViewHolder>() {
        inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * INVISIBLE keeps the tick and extra text taking space, so rows do not shift when the
             * selection changes.
             */
            private fun updateSelectionVisibility(isSelected: Boolean) {
                itemView.findViewById<ImageView>(R.id.tickImage).visibility =
                    if (isSelected) View.VISIBLE else View.INVISIBLE
                itemView.findViewById<TextView>(R.id.itemExtraTextView).visibility =
                    if (isSelected) View.VISIBLE else View.INVISIBLE
            }

            private fun bindItemViews() {
                listOf(
                    itemView.findViewById<ImageView>(R.id.tickImage),
                    itemView.findViewById<ImageView>(R.id.arrowImage)
                ).forEach {
                    tintImage(
                        it,
                        action
                    )
                }

                listOf(
                    itemView.findViewById<TextView>(R.id.itemTextView),
                    itemView.findViewById<TextView>(R.id.itemExtraTextView)
                ).forEach { tintText(it, action) }
            }

            /**
             * Retapping the selected row does nothing, except the last row, which always reopens
             * the custom dialog.
             */
            fun bind(option: ReminderOption) {
                bindItemViews()
                updateSelectionVisibility(option.selected)
                itemView.findViewById<TextView>(R.id.itemTextView).text = option.title
                itemView.findViewById<ImageView>(R.id.arrowImage).visibility =
                    if (adapterPosition != lastIndex) View.INVISIBLE else View.VISIBLE
                itemView.setOnClickListener {
                    if (selectedIndex == adapterPosition && adapterPosition != lastIndex) {
                        // Do nothing; same item selected again
                    } else {
                        // Updates the tick on every row, so every row must have a view holder at
                        // that moment; a null result fails the cast.
                        options.forEachIndexed { index: Int, _: ReminderOption ->
                            val isSelected = index == adapterPosition
                            val holder =
                                recyclerView?.findViewHolderForAdapterPosition(index) as OptionViewHolder
                            holder.updateSelectionVisibility(isSelected)

                            if (!isSelected) return@forEachIndexed
                            if (index == lastIndex) {
                                showOn(
                                    BeforehandReminderDialog.newInstance(
                                        action = action!!,
                                        rem = action?.beforehandReminder(),
                                        customTheme = isCustomTheme
                                    )
                                )
                            } else {
                                // Maps the tapped row's title to days by comparing it with string
                                // resources; for example the one-week title gives ONE_WEEK.days.
                                val reminderOffset = when (option.title) {
                                    getString(R.string.beforehand_1_day) -> ReminderOffset.ONE_DAY.days.toInt()
                                    getString(R.string.beforehand_3_days) -> ReminderOffset.THREE_DAYS.days.toInt()
                                    getString(R.string.beforehand_1_week) -> ReminderOffset.ONE_WEEK.days.toInt()
                                    getString(R.string.beforehand_1_month) -> ReminderOffset.ONE_MONTH.days.toInt()
                                    else -> null
                                }

                                // A title matching none of them, such as the no-reminder row,
                                // builds a Rem with a null offset and sends it for deletion.
                                if (reminderOffset == null) {
                                    val rem = createBeforehandReminder(reminderOffset)
                                    remDeletionPublisher.onNext(rem)
                                } else {
                                    val rem = createBeforehandReminder(reminderOffset)
                                    remPublisher.onNext(rem)
                                }
                            }
                        }

                        // Recorded after the loop, so the retap check above uses the new row next
                        // time.
                        selectedIndex = adapterPosition
                    }
                }
            }
        }

        /**
         * Fixed at construction; with six options it is 5, and an empty list gives -1, which
         * matches no row.
         */
        private val lastIndex = options.size - 1
        /**
         * Set when the adapter is attached and used to find the other rows' holders on a click.
         */
        private var recyclerView: RecyclerView? = null

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): OptionViewHolder {
            return OptionViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.list_item_dialog_option, parent, false)
            )
        }

        override fun onBindViewHolder(
            holder: OptionViewHolder,
            position: Int
        ) {
            val option = options[position]
            holder.bind(option)
        }

        override fun getItemCount(): Int {
            return options.size
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            this.recyclerView = recyclerView
        }
    }

    /**
     * title comes from the offset string array; selected is read only when a row is bound.
     */
    data class ReminderOption(val title: String, val selected: Boolean)
    /**
     * Implemented by the host, which is told when the dialog closes through the down button or a
     * cancel.
     */
    interface ReminderDialogListener {
        fun onReminderDismissed()
    }
}

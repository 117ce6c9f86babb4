/*
 * Shows one action in a bottom sheet and lets the user edit it in place. Title and notes edits are
 * debounced and written through persistUpdater. Buttons toggle completion, delete the action,
 * collapse the sheet, or open the list, schedule and reminder pickers. Changes to the action flow
 * back through onActionChanged, which refreshes the labels, tints and text fields. Deletions are
 * published on resultSubject, while completion toggles and closing go to the host Context when it
 * implements ActionDetailsDialogListener. Every Rx subscription is added to the shared
 * disposables.
 */
package com.galdazo.actions.actiondetails

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.ViewIds
import com.galdazo.actions.browser.describeActionReminders
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.color
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.views.ActionType
import com.galdazo.actions.util.CursorVisibilityListener
import com.galdazo.actions.util.createDue
import com.galdazo.actions.search.ImeActionListener
import com.galdazo.actions.util.KeyboardObserver
import com.galdazo.actions.util.KeyboardState
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import com.galdazo.actions.util.nextWeek
import com.galdazo.actions.util.previousWeek
import com.galdazo.actions.util.setStrikeThrough
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import mu.KLogging
import org.threeten.bp.Clock
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The internal constructor leaves newInstance as the way to get an instance that has its action
 * argument, theme flag and result subject set.
 */
open class ActionDetailsDialog internal constructor() : ActionDetailsBottomSheet() {

    /**
     * Only newInstance sets this. When it is null, the delete button just closes the sheet and
     * nothing is published.
     */
    private var resultSubject: PublishSubject<Pair<ActionType, Maybe<Action>>>? = null

    /**
     * The companion builds instances and also provides the logger through KLogging. TAG comes from
     * the class's simple name.
     */
    companion object FACTORY : KLogging() {
        private val TAG = ActionDetailsDialog::class.simpleName
        val tagName: String?
            get() = TAG

        fun getClassTag() = TAG

        /**
         * The action goes into the fragment arguments through putActionArgument. The theme flag
         * and the subject are assigned as plain properties.
         */
        fun newInstance(
            resultSubject: PublishSubject<Pair<ActionType, Maybe<Action>>>,
            action: Action,
            customTheme: Boolean
        ): ActionDetailsDialog {
            return ActionDetailsDialog().apply {
                putActionArgument(action)
                isCustomTheme = customTheme
                this.resultSubject = resultSubject
            }
        }
    }

    override val fragmentTag: String
        get() = TAG!!

    override val parentTag: String?
        get() = transitionName

    private var transitionName: String? = null
    private var listener: ActionDetailsDialogListener? = null
    /**
     * It is open so a subclass can supply another stream of lists. It dereferences context with
     * !!, so it must only be invoked while the fragment is attached, as setUpListeners does.
     */
    open val listsSource = { databaseListsOnceAndStream(context!!) }
    /**
     * This holds the latest emission from listsSource. It stays empty until the first emission, so
     * a list picker opened before then receives an empty list.
     */
    private var lists: List<DetailListItem> = listOf()
    /**
     * This is the backing value for isEntryPoint and defaults to true.
     */
    private var transitionEnabled = true

    override var isEntryPoint: Boolean
        get() = transitionEnabled
        set(value) {
            transitionEnabled = value
        }

    private fun bindCompleteButton() {
        requireView().findViewById<Button>(ViewIds.buttonComplete).setOnClickListener {
            // The listener receives the negated current flag, so a completed action is reported as
            // false. If no listener is attached, the sheet only closes.
            listener?.onCompleteToggled(action!!, !action!!.completed)
            close()
        }
    }

    private fun bindDeleteButton() {
        requireView().findViewById<Button>(ViewIds.buttonDelete).setOnClickListener {
            // The deleted action goes out wrapped as Maybe.just together with ActionType.DELETION.
            resultSubject?.onNext(Pair(ActionType.DELETION, Maybe.just(action!!)))
            close()
        }
    }

    /**
     * skipInitialValue drops the emission Rx makes on subscribe, and debounce passes only the last
     * text after a 250 ms pause. Typing "a", "ab", "abc" quickly therefore yields one save of
     * "abc". The filter drops text equal to the stored notes, so text written into the field from
     * the action itself is not saved again. debounce runs downstream work on RxJava's computation
     * scheduler, so persistUpdater is called off the main thread.
     */
    private fun bindNotesWatcher() {
        val subscription = RxTextView.textChangeEvents(requireView().findViewById<EditText>(ViewIds.editTextNotes))
            .skipInitialValue()
            .debounce(250, TimeUnit.MILLISECONDS)
            .filter { it.text().toString() != action!!.notes }
            .doOnNext(Consumer<TextViewTextChangeEvent> { event ->
                val notes = event.text().toString()
                // The copy carries the new notes and a last-updated time in epoch milliseconds
                // from the UTC clock. The old action is passed alongside it.
                persistUpdater(
                    action!!,
                    action!!.copy(
                        notesUntyped = notes,
                        lastUpdatedAtUntyped = Clock.systemUTC().instant().toEpochMilli()
                    )
                )
            }).subscribe()
        disposables.add(subscription)
    }

    /**
     * This works the same way as the notes watcher, with a 250 ms debounce and a filter against
     * the stored title, and it also logs the identifier and the new title before each save.
     */
    private fun bindTitleWatcher() {
        val subscription = RxTextView.textChangeEvents(requireView().findViewById<EditText>(ViewIds.editTextActionTitle))
            .skipInitialValue()
            .debounce(250, TimeUnit.MILLISECONDS)
            .filter { it.text().toString() != action!!.title }
            .doOnNext(Consumer<TextViewTextChangeEvent> { event ->
                val title = event.text().toString()
                FACTORY.logger.info("persistTitle(${action!!.identifier}, $title)")
                persistUpdater(
                    action!!,
                    action!!.copy(titleUntyped = title, lastUpdatedAtUntyped = Clock.systemUTC().instant().toEpochMilli())
                )
            })
            .subscribe()
        disposables.add(subscription)
    }

    override fun loadContent() {
        bindTitleWatcher()
        bindNotesWatcher()
        bindCompleteButton()
        bindDeleteButton()
    }

    /**
     * SOFT_INPUT_ADJUST_NOTHING is applied first so the window is neither resized nor panned by
     * the keyboard. Showing focuses the card and requests an implicit keyboard. Hiding clears the
     * card's focus and hides the keyboard using the card's window token. Code in this dialog calls
     * it only with show set to false.
     */
    private fun toggleKeyboard(show: Boolean, activity: Activity) {
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )

        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE)
                as InputMethodManager

        if (show) {
            requireView().findViewById<ConstraintLayout>(ViewIds.layoutCard).requestFocus()
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        } else {
            requireView().findViewById<ConstraintLayout>(ViewIds.layoutCard).clearFocus()
            imm.hideSoftInputFromWindow(requireView().findViewById<ConstraintLayout>(ViewIds.layoutCard).windowToken, 0)
        }
    }

    override fun setUpListeners() {
        SoundPlayer.playSound(SoundEffect.ActionDetailTransitionShow)
        val titleInput = requireView().findViewById<EditText>(ViewIds.editTextActionTitle)
        titleInput.setOnEditorActionListener(ImeActionListener())
        titleInput.imeOptions = EditorInfo.IME_ACTION_DONE
        // The super call keeps CursorVisibilityListener's own handling. Afterwards the keyboard is
        // hidden whenever the title has lost focus.
        titleInput.onFocusChangeListener = object : CursorVisibilityListener() {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                super.onFocusChange(v, hasFocus)
                if (!titleInput.isFocused) {
                    activity?.let { toggleKeyboard(false, it) }
                }
            }
        }
        // If this fires a change later, the title watcher's filter drops it because the text
        // equals action.title.
        titleInput.setText(action?.title)

        // show placeholder in notes when notes are empty
        if (listOf(null, "").contains(action?.notes)) {
            requireView().findViewById<TextView>(ViewIds.editTextNotesPlaceholder).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(ViewIds.editTextNotesPlaceholder).visibility =
                View.INVISIBLE
        }

        val notesInput = requireView().findViewById<EditText>(ViewIds.editTextNotes)
        notesInput.setOnEditorActionListener(ImeActionListener())
        notesInput.onFocusChangeListener = object : CursorVisibilityListener() {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                super.onFocusChange(v, hasFocus)
                // The placeholder shows only when the notes field is unfocused and empty. It stays
                // hidden while the field has focus, even if the field is empty.
                requireView().findViewById<TextView>(ViewIds.editTextNotesPlaceholder).visibility = if (!hasFocus) {
                    if (requireView().findViewById<EditText>(ViewIds.editTextNotes).text.isNotEmpty()) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    View.INVISIBLE
                }

                // dismiss keyboard when the notes input loses focus
                if (!notesInput.isFocused) {
                    activity?.let { toggleKeyboard(false, it) }
                }
            }
        }

        // show existing notes
        val notes = action?.notes
        // The field is left empty for null or empty notes, which keeps it consistent with the
        // placeholder shown above.
        if (!notes.isNullOrEmpty()) {
            notesInput.setText(notes)
        }

        // When the keyboard closes, focus moves to the root layout. This takes focus away from the
        // inputs and so runs their focus listeners.
        KeyboardObserver(activity!!)
            .keyboardState
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<KeyboardState> {
                if (it == KeyboardState.CLOSED) {
                    constraintLayout.requestFocus()
                }
            }).let { disposables.add(it) }

        listsSource().subscribe(Consumer {
            lists = it
        }).let { disposables.add(it) }

        requireView().findViewById<Button>(ViewIds.buttonList).setOnClickListener {
            val dialog = ListPickerDialog.newInstance(action!!, lists)
            showOn(dialog)
        }

        // With neither input focused, the button closes the sheet. Otherwise it only hides the
        // keyboard and, 200 ms later, returns focus to the root layout.
        requireView().findViewById<ImageButton>(ViewIds.buttonDown).setOnClickListener {
            // dismiss bottom sheet or dismiss keyboard
            if (!notesInput.hasFocus() && !titleInput.hasFocus()) {
                close()
            } else {
                val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(ViewIds.editTextNotes).windowToken, 0)
                // give the focus back to the card after a short delay
                Handler().postDelayed({ constraintLayout.requestFocus() }, 200)
            }

        }
        val completeButton = requireView().findViewById<Button>(ViewIds.buttonComplete)
        // The strike-through reflects whether the action is completed.
        completeButton.setStrikeThrough(action!!.completed)

        requireView().findViewById<ConstraintLayout>(ViewIds.scheduleLayout).setOnClickListener {
            showOn(
                ScheduleDialog.newInstance(action!!, isCustomTheme = isCustomTheme)
            )
        }

        requireView().findViewById<ConstraintLayout>(ViewIds.remindersLayout).setOnClickListener {
            showOn(ActionReminderDialog.newInstance(action!!, false, isCustomTheme))
        }

        // These three calls draw the initial schedule, reminder and list labels. onActionChanged
        // repeats them later.
        updateSchedule(action)
        updateReminders(action)
        updateListButton(action)
    }

    /**
     * The list title is shown only when the list exists, is not hidden and has a title. In every
     * other case the button reads the "add to list" string.
     */
    private fun updateListButton(action: Action?) {
        requireView().findViewById<Button>(ViewIds.buttonList).text =
            if (action?.actionsList != null &&
                action.actionsList?.isHidden == false &&
                action.actionsList?.title != null
            ) {
                action.actionsList?.title
            } else {
                getString(R.string.details_add_to_list)
            }

        // The card is tinted with the list's colour only under a custom theme with a list
        // attached. Otherwise, or when the list has no colour, the dark-mode resolver's background
        // colour is used.
        val theme = ThemePreferences.darkModeThemeResolver.invoke(context!!)
        val color = if (isCustomTheme && action?.actionsList != null) {
            action.actionsList?.color ?: theme.backgroundColor
        } else {
            theme.backgroundColor
        }
        requireView().findViewById<ConstraintLayout>(ViewIds.layoutCard)
            .background.setTint(color)
    }

    /**
     * A null due date shows the "unscheduled" string. Otherwise it is compared with createDue
     * built from a calendar passed through previousWeek (with true) and one passed through
     * nextWeek (with isOtherFlag). A match gives the "this week" or "later" label, and any other
     * date falls back to due.string.
     */
    private fun updateSchedule(action: Action?) {
        val due = action?.due
        val dueText = if (due == null) {
            resources.getString(R.string.details_unscheduled)
        } else {
            val thisWeek = Calendar.getInstance().apply { previousWeek(this) }
            val later = Calendar.getInstance().apply { nextWeek(this) }
            when {
                due == createDue(thisWeek, true) ->
                    resources.getString(R.string.schedule_option_this_week)
                due == createDue(later, isOtherFlag = true) ->
                    resources.getString(R.string.schedule_option_later)
                else -> due.string
            }
        }

        requireView().findViewById<TextView>(ViewIds.textViewSchedule).text = dueText
    }

    private fun updateReminders(action: Action?) {
        requireView().findViewById<TextView>(ViewIds.textViewReminders).text =
            describeActionReminders(resources, action, false)
    }

    /**
     * The eight text-bearing views get tintText for the current action, both spacers are painted
     * black, and the four icon views get tintImage.
     */
    override fun bindViews() {
        listOf(
            requireView().findViewById<Button>(ViewIds.buttonList),
            requireView().findViewById<Button>(ViewIds.buttonComplete),
            requireView().findViewById<Button>(ViewIds.buttonDelete),
            requireView().findViewById<TextView>(ViewIds.textViewSchedule),
            requireView().findViewById<TextView>(ViewIds.textViewReminders),
            requireView().findViewById<EditText>(ViewIds.editTextActionTitle),
            requireView().findViewById<TextView>(ViewIds.editTextNotesPlaceholder),
            requireView().findViewById<EditText>(ViewIds.editTextNotes)
        ).forEach { tintText(it, action) }

        listOf<View>(
            requireView().findViewById<View>(ViewIds.spacerViewTop),
            requireView().findViewById<View>(ViewIds.spacerViewMiddle)
        ).forEach { it.setBackgroundColor(Color.BLACK) }

        listOf(
            requireView().findViewById<ImageButton>(ViewIds.buttonDown),
            requireView().findViewById<ImageView>(ViewIds.scheduleIcon),
            requireView().findViewById<ImageView>(ViewIds.remindersIcon),
            requireView().findViewById<ImageView>(ViewIds.notesIcon)
        ).forEach { tintImage(it, action) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout's root must be a ConstraintLayout, or the cast below throws. The root is kept
        // in constraintLayout, which the focus handling above relies on.
        val inflatedView = inflater.inflate(R.layout.dialog_action_details, container, false)
        constraintLayout = inflatedView as ConstraintLayout
        return constraintLayout
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host Context that does not implement the listener leaves it null, so completion
        // toggles and close notifications are skipped.
        if (context is ActionDetailsDialogListener) {
            listener = context
        }
    }

    /**
     * This refreshes the schedule, reminder and list labels and re-tints every view for the new
     * action.
     */
    override fun onActionChanged(oldAction: Action, action: Action) {
        super.onActionChanged(oldAction, action)
        updateSchedule(action)
        updateReminders(action)
        updateListButton(action)
        bindViews()

        val noteButton = requireView().findViewById<ImageButton>(ViewIds.buttonDown)
        tintImage(noteButton, action)

        // The strike-through is reapplied only when the completed flag actually changed.
        if (action.completed != oldAction.completed) {
            val completeButton = requireView().findViewById<Button>(ViewIds.buttonComplete)
            completeButton.setStrikeThrough(action.completed)
        }

        val titleInput = requireView().findViewById<EditText>(ViewIds.editTextActionTitle)
        val notesInput = requireView().findViewById<EditText>(ViewIds.editTextNotes)

        // A focused field is never overwritten, so text the user is typing is not replaced by a
        // stored value. Null notes leave the field as it is.
        action.title
            .takeIf { !titleInput.hasFocus() }
            ?.let { title -> titleInput.setText(title) }

        action.notes
            .takeIf { !notesInput.hasFocus() }
            ?.let { notes -> notesInput.setText(notes) }
    }

    /**
     * Closing through a button and cancelling the dialog both play the exit sound and notify
     * onClose.
     */
    override fun close() {
        super.close()
        SoundPlayer.playSound(SoundEffect.ActionDetailTransitionExit)
        listener?.onClose()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        SoundPlayer.playSound(SoundEffect.ActionDetailTransitionExit)
        listener?.onClose()
    }

    /**
     * The host implements this to receive completion toggles and close events.
     */
    interface ActionDetailsDialogListener {
        fun onCompleteToggled(action: Action, completed: Boolean)
        fun onClose()
    }

}

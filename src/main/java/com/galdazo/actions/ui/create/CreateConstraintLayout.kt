/*
 * A ConstraintLayout panel where the user types a new action's title and picks its list, schedule
 * and reminders. Assigning action or schedule reruns bindAction, which colours the card, title and
 * buttons from the action's list or from the dark-mode theme, and refreshes the three labels.
 * Button taps and taps on the empty area only call listeners that the host sets. The keyboard's
 * Done key runs submitNewAction, which copies the typed title into action, creates the action
 * unless the title is blank, then dismisses. The first bind happens in onFinishInflate, once the
 * child views exist.
 */
package com.galdazo.actions.ui.create

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.actionCardColor
import com.galdazo.actions.model.hintTextColor
import com.galdazo.actions.model.textColor
import com.galdazo.actions.release.R
import com.galdazo.actions.browser.describeActionReminders
import com.galdazo.actions.sync.DarkModeThemeResolver
import com.galdazo.actions.util.KeyboardEditText
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Maybe
import mu.KLogging
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

open class CreateConstraintLayout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * afterChange runs only on assignment, so this empty starting Action is not drawn until
     * onFinishInflate binds it. Each assignment rebinds with the current schedule and then
     * notifies onActionChangeListener.
     */
    private val actionDelegate = object : ObservableProperty<Action>(Action("", "")) {
        override fun afterChange(property: KProperty<*>, oldValue: Action, newValue: Action) {
            bindAction(newValue, schedule)
            onActionChangeListener?.invoke(newValue)
        }
    }

    /**
     * Schedule starts as true. Changing it only rebinds the views and does not notify
     * onActionChangeListener.
     */
    private val scheduleDelegate = object : ObservableProperty<Boolean>(true) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            bindAction(action, newValue)
        }
    }

    /**
     * Open and reassignable so the creation step can be replaced; by default it goes to
     * ActionCreator.create.
     */
    open var createAction: (Action) -> Maybe<Action> = ActionCreator::create

    var action: Action by actionDelegate

    var onActionChangeListener: ((Action) -> Unit)? = null

    var onChangeListListener: (() -> Unit)? = null

    var onChangeScheduleListener: (() -> Unit)? = null

    var onChangeReminderListener: (() -> Unit)? = null

    var schedule by scheduleDelegate

    var onDismissListener: (() -> Unit)? = null

    private fun submitNewAction() {
        // Assigning through the delegate rebinds the views and fires onActionChangeListener before
        // the blank check, so listeners see the typed title even when nothing is created.
        action = action.copy(
            titleUntyped = findViewById<KeyboardEditText>(ViewIds.newActionTitle).text.toString()
        )

        // A title that is blank or only whitespace skips creation, and the panel is still
        // dismissed below.
        if (action.title.isBlank()) {
            logger.info("Action title empty skipping creation")
        } else {
            SoundPlayer.playSound(SoundEffect.AddScreenActionWasCreated)
            // The subscription is not kept, and success and failure are only logged.
            createAction(action).subscribe(
                { logger.info("Created action: ${it.identifier}") },
                { logger.info("Error creating action: ${it.localizedMessage}") }
            )
        }

        // Dismissal runs on both paths and does not wait for createAction's Maybe to complete.
        onDismissListener?.invoke()
    }

    private fun bindAction(action: Action, hasDue: Boolean) {

        val actionsList = action.actionsList

        // Used as the fallback for any colour that the action's list lacks, or for all colours
        // when there is no list.
        val current = DarkModeThemeResolver(context)

        findViewById<CardView>(ViewIds.newAction)?.setCardBackgroundColor(action.actionsList?.actionCardColor ?: current.actionCardColor)
        findViewById<KeyboardEditText>(ViewIds.newActionTitle)?.setTextColor(action.actionsList?.textColor ?: current.textColor)
        findViewById<KeyboardEditText>(ViewIds.newActionTitle)?.setHintTextColor(action.actionsList?.hintTextColor ?: current.hintTextColor)

        // Buttons use the list's own text colour only when not scheduling
        val buttonColor = when {
            actionsList == null -> current.textColor
            actionsList.textColor == null -> current.textColor
            hasDue -> current.textColor
            else -> actionsList.textColor ?: DEFAULT_THEME.textColor
        }

        findViewById<ImageButton>(ViewIds.scheduleButton)?.apply {
            drawable?.setTint(buttonColor)
        }

        findViewById<TextView>(ViewIds.scheduleLabel)?.apply {
            setTextColor(buttonColor)
        }

        findViewById<ImageButton>(ViewIds.listButton)?.apply {
            drawable?.setTint(buttonColor)
        }

        findViewById<TextView>(ViewIds.listLabel)?.apply {
            setTextColor(buttonColor)
        }

        findViewById<ImageButton>(ViewIds.reminderButton)?.apply {
            drawable?.setTint(buttonColor)
        }

        findViewById<TextView>(ViewIds.reminderLabel)?.apply {
            setTextColor(buttonColor)
        }

        // Each label shows the chosen value when one is set, such as the list title, the due
        // string or the reminder description; otherwise it shows its prompt string.
        findViewById<TextView>(ViewIds.listLabel).apply {
            text = action.actionsList?.title ?: context.getText(R.string.create_list)
        }

        findViewById<TextView>(ViewIds.scheduleLabel).apply {

            text = action.due?.string ?: context.getText(R.string.create_schedule)
        }

        findViewById<TextView>(ViewIds.reminderLabel).apply {

            text = if (action.reminders.isNotEmpty()) {
                describeActionReminders(resources, action, true)
            } else {
                context.getText(R.string.create_reminder)
            }
        }

        // A new random hint is picked on every bind, so the hint can change whenever action or
        // schedule is reassigned.
        context.resources.getStringArray(R.array.create_hints).random().apply {
            findViewById<KeyboardEditText>(ViewIds.newActionTitle).hint = this
        }
    }

    fun focusTitleAndToggleKeyboard(newAction: Boolean, activity: Activity) {

        // With adjust-nothing, the window neither resizes nor pans when the keyboard appears.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // A new action focuses the title. Otherwise focus is cleared, yet the keyboard is still
        // toggled below.
        if (newAction) {
            findViewById<KeyboardEditText>(ViewIds.newActionTitle).requestFocus()
        } else {
            findViewById<KeyboardEditText>(ViewIds.newActionTitle).apply {
                clearFocus()
            }
        }

        // toggleSoftInput flips the keyboard's state, showing it if hidden and hiding it if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    override fun onFinishInflate() {

        // The super call must come first so that the inflated children can be found by the lookups
        // below.
        super.onFinishInflate()

        bindAction(action, schedule)

        findViewById<ImageButton>(ViewIds.scheduleButton).setOnClickListener {
            onChangeScheduleListener?.invoke()
        }
        findViewById<ImageButton>(ViewIds.listButton).setOnClickListener {
            onChangeListListener?.invoke()
        }
        findViewById<ImageButton>(ViewIds.reminderButton).setOnClickListener {
            onChangeReminderListener?.invoke()
        }
        findViewById<View>(ViewIds.createEmptySpace).setOnClickListener {
            onDismissListener?.invoke()
        }

        findViewById<KeyboardEditText>(ViewIds.newActionTitle).apply {

            // Done is requested so the editor listener below can treat it as the submit key.
            imeOptions = EditorInfo.IME_ACTION_DONE
            setRawInputType(InputType.TYPE_CLASS_TEXT)

            // The back key pressed while the keyboard is up closes the whole panel through
            // onDismissListener.
            setImeBackListener {
                onDismissListener?.invoke()
            }

            // Returning true only for Done marks that key as consumed, so every other editor
            // action keeps its default handling.
            this.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitNewAction()
                }
                return@setOnEditorActionListener actionId == EditorInfo.IME_ACTION_DONE
            }
        }
    }

    /**
     * Supplies the logger used by submitNewAction.
     */
    companion object : KLogging()
}

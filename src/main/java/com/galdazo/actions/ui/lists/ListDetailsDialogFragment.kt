/*
 * Shows a bottom sheet for editing one list's title, tinted with that list's colors. The list
 * comes in through the arguments bundle. onViewCreated reads it, keeps it current from
 * listOnceAndStream, and sends each debounced title edit to onListChanged as an old/new pair. Both
 * subscriptions live in disposables and end in onDestroyView. When the sheet is dismissed or
 * cancelled, a host that implements ListDismissListener gets the latest list and whether it came
 * from adding a list.
 */
package com.galdazo.actions.ui.lists

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.color
import com.galdazo.actions.model.textColor
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences.darkModeThemeResolver
import com.galdazo.actions.sync.listOnceAndStream
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.dialog_list_details.*
import kotlinx.android.synthetic.main.dialog_list_details.view.*
import mu.KLogging
import java.util.concurrent.TimeUnit

open class ListDetailsDialogFragment : BottomSheetDialogFragment() {

    companion object : KLogging() {

        private val TAG = ListDetailsDialogFragment::class.simpleName

        /**
         * Builds the fragment with the list and the fromAddList flag in a new arguments bundle,
         * since a fresh fragment has no arguments yet.
         */
        fun newInstance(actionsList: ActionsList?, isFromAddList: Boolean) = ListDetailsDialogFragment().apply {
            arguments = createArguments(actionsList)
            arguments?.putBoolean("fromAddList", isFromAddList)
        }
    }

    /**
     * Puts the list into the existing arguments bundle when there is one, so later calls overwrite
     * the value that onViewCreated reads back.
     */
    fun createArguments(actionsList: ActionsList?) = (arguments ?: Bundle()).apply {
        putSerializable("actions_list", actionsList)
    }

    val fragmentTag: String
        get() = TAG!!

    private val disposables = CompositeDisposable()

    /**
     * Each listOnceAndStream emission replaces this, so title edits and dismiss reports use the
     * latest stored version.
     */
    open var list: ActionsList? = null

    private var isFromAddList = false

    /**
     * Gets the list before and after a title edit, and callers or subclasses can swap out the
     * default persistence.
     */
    open var onListChanged: (ActionsList, ActionsList) -> Unit = ::databasePersistUpdate

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_list_details, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated subscribes again for the next view.
        disposables.clear()
    }

    interface ListDismissListener {
        fun onDismissed(fullListEntryDismiss: Boolean, actionsList: ActionsList?)
    }

    /**
     * Set only when the attaching context implements ListDismissListener; while it is null,
     * dismiss and cancel report to no one.
     */
    private var listener: ListDismissListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ListDismissListener) {
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list = arguments?.getSerializable("actions_list") as ActionsList
        isFromAddList = arguments?.getBoolean("fromAddList") ?: false

        observeTitleChanges()

        // Errors are logged and replaced by an empty Flowable, so a failure ends the stream
        // quietly and the last colors stay.
        listOnceAndStream(list!!.identifier)
            .doOnError(ErrorLogConsumer)
            .onErrorResumeNext(Flowable.empty())
            .subscribe { actionsList ->
                list = actionsList

                // Falls back to DEFAULT_THEME when context is null.
                val darkModeTheme = context?.run { darkModeThemeResolver(this) } ?: DEFAULT_THEME

                // Each color falls back to the dark-mode or default theme when the list or its
                // color is null.
                view.background.setTint(actionsList?.color ?: darkModeTheme.backgroundColor)
                view.editTextListTitle.setTextColor(actionsList?.textColor ?: darkModeTheme.textColor)
                view.editTextListTitle.setHintTextColor(actionsList?.textColor ?: darkModeTheme.textColor)
                view.spacerViewTop.setBackgroundColor(actionsList?.textColor ?: darkModeTheme.textColor)
                view.buttonDown.setTextColor(actionsList?.textColor ?: darkModeTheme.textColor)
            }
            .addTo(disposables)

        // observeTitleChanges stores blank titles as this placeholder, so here the placeholder
        // shows as an empty field rather than as text.
        val placeholder = getString(R.string.list_title_placeholder)

        editTextListTitle.setText(when {
            list?.title == null -> ""
            list?.title == placeholder -> ""
            else -> list?.title
        })

        // A newly added list gets focus and a forced keyboard, so its title can be typed at once.
        if (isFromAddList) {
            val imm = editTextListTitle.context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
            editTextListTitle.requestFocus()
        }

        // Goes through the dismiss() override, so the listener and the exit sound fire.
        buttonDown.setOnClickListener { dismiss() }

        SoundPlayer.playSound(SoundEffect.ColorScreenTransitionShow)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the frameless custom theme applies before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Writes the current list back into the arguments
        createArguments(list)
    }

    /**
     * Reports isFromAddList as fullListEntryDismiss along with the latest list, then plays the
     * exit sound.
     */
    override fun dismiss() {
        super.dismiss()
        listener?.onDismissed(isFromAddList, list)
        SoundPlayer.playSound(SoundEffect.ColorScreenTransitionExit)
    }

    /**
     * A back press or an outside tap lands here instead of in dismiss(), so the listener is told
     * but no exit sound plays.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDismissed(isFromAddList, list)
    }

    /**
     * Uses list!!, so it must run after list is set. For example, typing "Milk" and pausing 250 ms
     * sends one onListChanged(list, copy titled "Milk"), and clearing the field sends the
     * placeholder.
     */
    fun observeTitleChanges() {
        val titleDisposable = RxTextView.textChangeEvents(editTextListTitle)
            // Ends with the field, which hands on a title still waiting out the debounce.
            .takeUntil(RxView.detaches(editTextListTitle))
            .debounce(250, TimeUnit.MILLISECONDS)
            .doOnNext { onNext ->
                val text = onNext.text().toString()
                val newText = if (text.isBlank()) getString(R.string.list_title_placeholder) else text
                logger.info("persistTitle(${list!!.identifier}, $newText)")
                onListChanged(list!!, list!!.copy(titleUntyped = newText))
            }
            .subscribe()
        titleDisposable.addTo(disposables)
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            logger.error { "listOnceAndStream Error: $t" }
        }
    }
}

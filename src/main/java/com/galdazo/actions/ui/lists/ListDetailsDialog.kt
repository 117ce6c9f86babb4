/*
 * A bottom-sheet dialog edits one list's title and theme colour. newInstance packs the list and an
 * opened-from-add-list flag into the arguments. onViewCreated reads them into `list`, wires the
 * title field and colour grid through setupViews, then subscribes to the database stream, which
 * keeps `list` current and recolours the sheet. Both edit handlers read `list` and pass it with a
 * modified copy to persistUpdate, and every subscription lives in `disposables` until the view is
 * destroyed. Closing by either dismiss or cancel notifies a host context that implements
 * DismissListener.
 */
package com.galdazo.actions.ui.lists

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galdazo.actions.ViewIds
import com.galdazo.actions.sync.listOnceAndStream
import com.galdazo.actions.sync.DarkModeThemeResolver
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.model.color
import com.galdazo.actions.model.textColor
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.lists.colours.ColourAdapter
import com.galdazo.actions.ui.lists.colours.ColourItem
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import com.galdazo.actions.util.KeyboardEditText
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import mu.KLogging
import java.util.concurrent.TimeUnit

/**
 * Dialog fragment hosting the form for editing list details.
 */
open class ListDetailsDialog : BottomSheetDialogFragment() {

    /**
     * Extending KLogging gives the `logger` used by setupViews and ErrorHandler.
     */
    companion object Factory: KLogging() {
        private val className = ListDetailsDialog::class.simpleName

        /**
         * A new fragment has no arguments, so buildArguments makes a fresh bundle; it must be
         * assigned before putBoolean, which the safe call would otherwise skip.
         */
        fun newInstance(list: ActionsList, fromAddList: Boolean): ListDetailsDialog {
            val listDetailsDialog = ListDetailsDialog()
            listDetailsDialog.arguments = listDetailsDialog.buildArguments(list)
            listDetailsDialog.arguments?.putBoolean("fromAddList", fromAddList)
            return listDetailsDialog
        }
    }

    /**
     * Implemented by the host context, and called on both dismiss and cancel.
     */
    interface DismissListener {
        fun onDismissed()
    }

    private val disposables = CompositeDisposable()
    /**
     * Replaced by every stream emission; the edit handlers build each update from whatever it
     * holds at that moment.
     */
    open var list: ActionsList? = null
    private var dismissListener: DismissListener? = null
    private var fromAddList = false
    private var colourAdapter: ColourAdapter? = null
    /**
     * Takes the current list and a copy with one field changed; open so a subclass can replace the
     * write.
     */
    open val persistUpdate: (ActionsList, ActionsList) -> Unit = ::databasePersistUpdate

    val logTag: String
        get() = className!!

    override fun onDestroyView() {
        super.onDestroyView()
        // onViewCreated subscribes again for the next view.
        disposables.clear()
    }

    /**
     * Reuses the existing arguments bundle when there is one, so other keys such as fromAddList
     * survive and the returned bundle is the arguments object itself.
     */
    fun buildArguments(list: ActionsList?): Bundle {
        val bundle = arguments ?: Bundle()
        bundle.putSerializable("actions_list", list)
        return bundle
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_list_details, container, false)
    }

    /**
     * A host that does not implement DismissListener leaves the listener null, so closing notifies
     * no one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DismissListener) {
            dismissListener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null cast throws if the bundle or key is missing, so from here `list` is
        // non-null and the `list!!` calls in setupViews hold.
        list = arguments?.getSerializable("actions_list") as ActionsList
        fromAddList = arguments?.getBoolean("fromAddList") ?: false

        // Must run after `list` is set. The stream subscribed below logs any error through
        // ErrorHandler and then completes without emitting, leaving the last colours in place.
        setupViews()

        // fetch up to date list info from database
        listOnceAndStream(list!!.identifier)
                .doOnError(ErrorHandler)
                .onErrorResumeNext(Flowable.empty())
                .subscribe { it ->
                    list = it
                    // When context is null, DEFAULT_THEME supplies the fallback colours used for a
                    // null emission.
                    val theme = context?.let {
                        DarkModeThemeResolver(it)
                    } ?: DEFAULT_THEME

                    // A null emission keeps the adapter's current selection while the views below
                    // fall back to the theme's colours.
                    if (it != null) {
                        colourAdapter?.select(it.themeId)
                    }
                    // Each of the four views takes the list's colour, or the fallback when the
                    // emission is null.
                    view.background.setTint(
                            it?.color ?: theme.backgroundColor
                    )
                    view.findViewById<KeyboardEditText>(
                            ViewIds.editTextListTitle
                    ).setTextColor(
                            it?.textColor ?: theme.textColor
                    )
                    view.findViewById<KeyboardEditText>(
                            ViewIds.editTextListTitle
                    ).setHintTextColor(
                            it?.textColor ?: theme.textColor
                    )
                    view.findViewById<View>(
                            ViewIds.spacerViewTop
                    ).setBackgroundColor(
                            it?.textColor ?: theme.textColor
                    )
                    view.findViewById<Button>(
                            ViewIds.buttonDown
                    ).setTextColor(
                            it?.textColor ?: theme.textColor
                    )
                }
                .addTo(disposables)

        // A title equal to the placeholder, or a null title, shows an empty field. A blank title
        // is stored as the placeholder, so it reopens empty.
        val titlePlaceHolder = getString(R.string.list_title_placeholder)
        val title = list?.title
        title?.takeIf { it != titlePlaceHolder }?.let {
            view.findViewById<KeyboardEditText>(ViewIds.editTextListTitle).setText(it)
        } ?: view.findViewById<KeyboardEditText>(ViewIds.editTextListTitle).setText("")

        // show keyboard if from add list
        if (fromAddList) {
            // The keyboard is raised only for a freshly added list, using the title field's own
            // context.
            val inputMethodManager = view.findViewById<KeyboardEditText>(
                    ViewIds.editTextListTitle
            ).context!!.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly; focusing the title
            // field sends typing there.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY
            )
            view.findViewById<KeyboardEditText>(ViewIds.editTextListTitle).requestFocus()
        }

        // Routed through dismiss() so the host is notified and the exit sound plays.
        view.findViewById<Button>(ViewIds.buttonDown).setOnClickListener {
            dismiss()
        }

        // Plays on every onViewCreated, including when the view is recreated.
        SoundPlayer.playSound(SoundEffect.ColorScreenTransitionShow)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        buildArguments(list)
    }

    /**
     * Only dismiss() plays the exit sound. A cancel still reports onDismissed but plays nothing.
     */
    override fun dismiss() {
        super.dismiss()
        dismissListener?.onDismissed()
        SoundPlayer.playSound(SoundEffect.ColorScreenTransitionExit)
    }

    /**
     * Runs when the dialog is cancelled, such as by back press or an outside tap, rather than
     * through dismiss().
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dismissListener?.onDismissed()
    }

    /**
     * Needs the view to exist, because requireView throws otherwise. Both subscriptions go into
     * `disposables` and end in onDestroyView.
     */
    fun setupViews() {
        // persist title (250ms debounce)
        RxTextView.textChangeEvents(requireView().findViewById<KeyboardEditText>(ViewIds.editTextListTitle))
                // Ends with the field, which hands on a title still waiting out the debounce.
                .takeUntil(RxView.detaches(requireView().findViewById<KeyboardEditText>(ViewIds.editTextListTitle)))
                .debounce(250L, TimeUnit.MILLISECONDS)
                .doOnNext {
                    // Blank input such as "   " is stored as the placeholder string. The field's
                    // initial value and the setText in onViewCreated also pass through here, so
                    // opening the dialog writes the shown title once after 250ms.
                    val listTitle = it.text().toString().let {
                        if (it.isBlank()) {
                            getString(R.string.list_title_placeholder)
                        } else {
                            it
                        }
                    }
                    logger.info("persistTitle(${list!!.identifier}, $listTitle)")
                    // `list` itself is not changed here; the stream's next emission replaces it.
                    persistUpdate(list!!, list!!.copy(titleUntyped = listTitle))
                }.subscribe().addTo(disposables)

        // persist themeId
        val colourAdapterData = THEME_COLOR_MAP.map { (key, value) ->
            ColourItem(
                key,
                value.backgroundColor
            )
        }
        // One swatch per THEME_COLOR_MAP entry, shown by its background colour and identified by
        // its key.
        colourAdapter = ColourAdapter(colourAdapterData)
                .apply {
                    setOnItemClick {
                        SoundPlayer.playSound(SoundEffect.ColorScreenBubbleSelect)
                        persistUpdate(list!!, list!!.copy(themeIdUntyped = it))
                    }
                }

        requireView().findViewById<RecyclerView>(ViewIds.customListsColorSelector).adapter =
                colourAdapter

        // Five columns with vertical scrolling turned off, so the grid never scrolls inside the
        // sheet.
        requireView().findViewById<RecyclerView>(ViewIds.customListsColorSelector).layoutManager =
                object : GridLayoutManager(context, 5) {
                    override fun canScrollVertically(): Boolean {
                        return false
                    }
                }
    }

    /**
     * Logs the stream's error; the onErrorResumeNext that follows it then ends the stream.
     */
    private object ErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logger.error(ErrorMessage(e))
        }

        /**
         * Passed as a message lambda, so kotlin-logging builds the text only when error logging is
         * enabled.
         */
        private class ErrorMessage(private val error: Throwable?) : () -> String {
            override fun invoke(): String {
                return "listOnceAndStream Error: $error"
            }
        }
    }
}

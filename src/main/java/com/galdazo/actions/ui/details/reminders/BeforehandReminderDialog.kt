/*
 * Shows a number picker from 1 to 100 and, when the sheet is cancelled or dismissed, turns the
 * picked value into a beforehand Rem that is pushed into remPublisher. The subscription started in
 * loadContent persists the action with that Rem merged into its reminders. For Rems whose action
 * field is null or an empty string, it then also replaces the in-memory action. action must be set
 * through newInstance before any Rem is built, since the merge dereferences it with !!.
 */
package com.galdazo.actions.ui.details.reminders

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.actiondetails.ActionDetailsBottomSheet
import com.galdazo.actions.actiondetails.ActionReminderDialog
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Rem
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.newIdentifier
import com.galdazo.actions.util.negateAbs
import com.galdazo.actions.util.setPickerTextColor
import io.reactivex.rxkotlin.addTo
import kotlin.math.abs

class BeforehandReminderDialog : ActionDetailsBottomSheet() {

    private val remPublisher = getRemPublisher()
    /**
     * Only read through parentTag; nothing here changes it from ActionReminderDialog's default.
     */
    private var key: String = ActionReminderDialog.defaultKey()

    override val fragmentTag: String get() = TAG!!


    private fun observeRemChanges() {

        remPublisher
            .doOnNext {

                val reminders = buildReminderSet(it)

                // Persists the old and new action; remsUntyped is rebuilt from the merged set so
                // every reminder identifier maps to true, e.g. {r1: true, r2: true}.
                persistUpdater(
                    action!!, action!!.copy(
                        remsUntyped = reminders.map { rem ->
                            rem.identifier to true
                        }.toMap(),
                        reminders = reminders
                    )
                )
            }
            .subscribe {
                // Only reminders without an owning action id (or with an empty one) update the local action
                it.actionUntyped?.let { actionId ->
                    if ((actionId as? String)?.isEmpty() != true) return@subscribe
                }
                val reminders = buildReminderSet(it)

                action = action?.copy(
                    remsUntyped = reminders.map { rem ->
                        rem.identifier to true
                    }.toMap(),
                    reminders = reminders
                )
            }
            .addTo(disposables)
    }


    /**
     * Puts rem first and drops any cached reminder with the same identifierUntyped, so an edit
     * replaces rather than duplicates: reminders {A, B} plus an edited A' gives {A', B}, while a
     * new C gives {C, A, B}. Throws if action is null.
     */
    private fun buildReminderSet(rem: Rem): Set<Rem> {
        val cachedRem = action?.reminders?.firstOrNull {
            it.identifierUntyped == rem.identifierUntyped
        }

        return if (cachedRem != null) {
            setOf(rem).plus(action!!.reminders.minus(cachedRem))
        } else {
            setOf(rem).plus(action!!.reminders)
        }
    }

    /**
     * Reuses the action's beforehand reminder, keeping its identifier, with the new offset and a
     * fresh timestamp; otherwise builds a new Rem with a new identifier and no time, which throws
     * if action or its owner is null.
     */
    private fun createBeforehandReminder(offset: Int): Rem {

        val rem = action?.beforehandReminder()?.let {
            // A beforehand reminder tied to a different action id is ignored, so a new one is
            // created instead.
            if (it.action != action?.identifier) null else it
        }

        return rem?.copy(
            dateOffsetUntyped = offset,
            lastUpdatedAtUntyped = System.currentTimeMillis()
        ) ?: Rem(
            identifierUntyped = newIdentifier(),
            ownerUntyped = action?.owner!!,
            actionUntyped = action?.identifier,
            dateOffsetUntyped = offset,
            lastUpdatedAtUntyped = System.currentTimeMillis(),
            timeUntyped = null
        )
    }

    override fun loadContent() {
        observeRemChanges()
    }

    override fun setUpListeners() {

        requireView().findViewById<ImageButton>(ViewIds.customBeforeHandButtonDown)
            .setOnClickListener {
                onDownClicked()
            }

        requireView().findViewById<TextView>(ViewIds.customBeforeHandTitle).apply {
            text = getString(R.string.days_beforehand)
        }

        // One label per picker value: index 0 is shown for value 1, index 99 for value 100.
        val displayedValues = ArrayList<String>()
        (1..100).forEach {
            displayedValues.add(
                resources.getQuantityString(
                    R.plurals.reminder_n_days,
                    abs(it),
                    abs(it)
                )
            )
        }

        requireView().findViewById<CustomNumberPicker>(ViewIds.customBeforehandNumberPicker).apply {
            // Blocks focus on the inner text field, so values are picked by scrolling rather than
            // typed.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            this.displayedValues = displayedValues.toTypedArray()
            this.minValue = 1
            this.maxValue = 100
            // Scrolling stops at 1 and at 100 instead of wrapping around.
            wrapSelectorWheel = false
        }

        requireView().findViewById<CustomNumberPicker>(ViewIds.customBeforehandNumberPicker).apply {
            // Starts on the magnitude of the stored offset, so a dateOffset of -3 shows 3; no
            // reminder, or an offset of 0, falls back to 1.
            this.value = action?.beforehandReminder()?.let {
                abs(it.dateOffset).takeIf { offset -> offset > 0 }?.toInt()
            } ?: 1
        }
    }

    override fun bindViews() {
        tintBackground(action)

        requireView().findViewById<ImageButton>(ViewIds.customBeforeHandButtonDown).tintImage(
            action
        )

        requireView().findViewById<TextView>(ViewIds.customBeforeHandTitle).tintText(action)

        // Picker text follows the resolved theme's text color, while the button and title are
        // tinted from the action.
        val theme = resolveTheme()
        val textColor = theme.textColor
        requireView().findViewById<CustomNumberPicker>(ViewIds.customBeforehandNumberPicker)
            .setPickerTextColor(textColor)


    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_action_beforehand_custom, container, false)
        this.constraintLayout = view.findViewById(R.id.layoutCard)
        return view
    }

    /**
     * Cancel and dismiss both commit the picker value, so closing the sheet either way saves the
     * reminder; the value passes through negateAbs before it becomes the offset.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val value =
            requireView().findViewById<CustomNumberPicker>(ViewIds.customBeforehandNumberPicker).value
        remPublisher.onNext(createBeforehandReminder(negateAbs(value)))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val value =
            requireView().findViewById<CustomNumberPicker>(ViewIds.customBeforehandNumberPicker).value
        remPublisher.onNext(createBeforehandReminder(negateAbs(value)))
    }

    override val parentTag: String
        get() = key

    companion object {
        private val TAG = BeforehandReminderDialog::class.simpleName

        fun newInstance(
            action: Action?,
            rem: Rem?,
            customTheme: Boolean
        ): BeforehandReminderDialog {
            val dialog = BeforehandReminderDialog()
            dialog.isCustomTheme = customTheme
            // A null action throws here.
            dialog.putActionArgument(action!!)

            return dialog
        }
    }
}

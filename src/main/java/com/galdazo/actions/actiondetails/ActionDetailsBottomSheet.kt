package com.galdazo.actions.actiondetails

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.Theme
import com.galdazo.actions.model.color
import com.galdazo.actions.model.textColor
import com.galdazo.actions.model.theme
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences.darkModeThemeResolver
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.util.DimensionUtils
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import mu.KLogging

/**
 * Base bottom sheet for an action's details. Subclasses supply the views, listeners and content,
 * while this class wires the action stream, slides parent and child sheets, saves state and
 * resolves colours. It also implements ToggleListener so that a child sheet can move it.
 */
abstract class ActionDetailsBottomSheet : BottomSheetDialogFragment(), ToggleListener {

    /**
     * Set from the arguments in onCreate and replaced by each stream emission in onActionChanged.
     * Several methods force-unwrap it, so putActionArgument must be called before the sheet is
     * created.
     */
    var action: Action? = null

    /**
     * End translation used when onToggled(false) runs. Subclasses override it to choose how far
     * the sheet moves.
     */
    open val hiddenTranslation = 0f

    open var isEntryPoint = false
    open var isCustomTheme = false
    /**
     * Tag of the sheet underneath this one. When it is non-null and this sheet is not the entry
     * point, closing this sheet calls onToggled(false) on that parent.
     */
    abstract val parentTag: String?
    abstract val fragmentTag: String
    /**
     * Read by onToggled, onSaveInstanceState, tintBackground and disposeAndFocus, so it must be
     * assigned before any of them run; a lateinit read before assignment throws.
     */
    lateinit var constraintLayout: ConstraintLayout
    /**
     * Maps an action identifier to its update stream. initDataFlow swaps it out when the
     * identifier is empty.
     */
    open var actionStreamProvider: (String) -> Flowable<Action> = ::observeActionById
    /**
     * Cleared rather than disposed on dismiss or cancel, so the container can still accept new
     * subscriptions afterwards.
     */
    val disposables = CompositeDisposable()
    /**
     * showOn copies this into every child sheet, so a stack of sheets shares the parent's updater.
     */
    open var persistUpdater: (Action, Action) -> Unit = ::applyActionChanges
    open val repeatsDeleter: (Set<Rep>) -> Unit = ::deleteRepeats
    open val remindersDeleter: (Set<Rem>) -> Unit = ::deleteReminders

    abstract fun bindViews()
    abstract fun setUpListeners()
    abstract fun loadContent()

    protected fun disposeAndFocus() {
        disposables.clear()
        constraintLayout.requestFocus()
    }

    /**
     * Shared teardown for both dismiss and cancel, so every way of closing ends the stream,
     * refocuses, plays the back sound and collapses the parent.
     */
    private fun disposeAndFocusAndHideParent() {
        disposeAndFocus()
        SoundPlayer.playSound(SoundEffect.GeneralBackButtonTap)
        if (parentTag != null && !isEntryPoint) {
            hideParent(false)
        }
    }

    private fun hideParent(focusParent: Boolean) {
        (fragmentManager?.findFragmentByTag(parentTag) as ToggleListener).onToggled(focusParent)
    }

    /**
     * The stream is subscribed before the subclass hooks run, and the hooks always run in the
     * order bind, listen, load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initDataFlow()
        bindViews()
        setUpListeners()
        loadContent()
    }

    /**
     * Subscribes only when the host is MainActivity. An action with an empty identifier takes its
     * stream from actionSubject with LATEST backpressure, so a slow consumer only ever gets the
     * newest value.
     */
    private fun initDataFlow() {
        if (activity is MainActivity) {
            if (action!!.identifier.isEmpty()) {
                actionStreamProvider = { actionSubject.toFlowable(BackpressureStrategy.LATEST) }
            }
            // Each emission is passed together with the current action as the old value. Errors
            // are only logged.
            actionStreamProvider(action!!.identifier).subscribe(
                    { onActionChanged(action!!, it!!) },
                    ::onActionOnceAndStreamError
            ).addTo(disposables)
        }
    }

    /**
     * Overrides that do not call super leave action at its old value.
     */
    protected open fun onActionChanged(oldAction: Action, newAction: Action) {
        action = newAction
    }

    protected open fun onActionOnceAndStreamError(throwable: Throwable) {
        logger.error("onActionOnceAndStreamError: $throwable")
    }

    // Always registers the sheet under its own tag, whatever tag the caller passes.
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, fragmentTag)
    }

    /**
     * Runs only when fragmentManager is non-null. The child is shown under its own tag and given
     * this sheet's updater. This sheet then goes to hiddenTranslation for a ScheduleDateFragment
     * child, and to the raised, focused position for any other child.
     */
    fun showOn(bottomSheet: ActionDetailsBottomSheet) {
            fragmentManager?.let {
                bottomSheet.show(it, bottomSheet.fragmentTag)
                bottomSheet.persistUpdater = persistUpdater
                if (bottomSheet is ScheduleDateFragment) {
                    onToggled(false)
                } else {
                    onToggled(true)
                }
            }
    }

    /**
     * Merges into any existing arguments, so a flag set earlier by putEntryPointArgument is kept.
     */
    fun putActionArgument(action: Action) {
        arguments = (arguments ?: Bundle()).apply {
            putSerializable(ActionTag, action)
        }
    }

    /**
     * The raised position is the layout height minus 300dp in pixels. For example, if dpToPx
     * returns 600 and the layout is 1000px tall, focus true springs to 400px, and focus false
     * springs to hiddenTranslation.
     */
    override fun onToggled(focus: Boolean) {

        val yTranslation = DimensionUtils.dpToPx(context!!, 300f)
        val heightWithPadding = constraintLayout.height - yTranslation

        if (focus)
            constraintLayout.requestFocus()

        val endTranslation = if (focus) heightWithPadding.toFloat() else hiddenTranslation

        SpringAnimation(constraintLayout, DynamicAnimation.TRANSLATION_Y, endTranslation).apply {
            spring.dampingRatio = SpringForce.DAMPING_RATIO_MEDIUM_BOUNCY
            spring.stiffness = SpringForce.STIFFNESS_MEDIUM
            start()
        }
    }

    /**
     * The action, the current slide offset and the entry flag are written here and read back in
     * onActivityCreated after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putSerializable(ActionTag, action)
            putFloat(LayoutTranslationHeightTag, constraintLayout.translationY)
            putBoolean(IsEntryPointTag, isEntryPoint)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when no action argument was stored.
        action = arguments?.getSerializable(ActionTag) as Action
        // A sheet marked with putEntryPointArgument is the entry point; without it, the flag keeps
        // whatever the factory set.
        isEntryPoint = arguments?.getBoolean(IsEntryPointTag, isEntryPoint) ?: isEntryPoint
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.DetailsDialogAnimations
        // Runs only on recreation. Missing keys fall back to translation 0 and to not being the
        // entry point.
        savedInstanceState?.let {
            constraintLayout.translationY = it.getFloat(LayoutTranslationHeightTag, 0f)
            isEntryPoint = it.getBoolean(IsEntryPointTag, false)
        }
    }

    /**
     * The same keys serve both the arguments bundle and the saved-state bundle.
     */
    companion object : KLogging() {
        const val ActionTag = "ACTION"
        const val LayoutTranslationHeightTag = "LayoutTranslationHeight"
        const val IsEntryPointTag = "isEntryPoint"
    }

    @Suppress("SameParameterValue")
    fun putEntryPointArgument(isEntryPoint: Boolean) {
        arguments = (arguments ?: Bundle()).apply {
            putBoolean(IsEntryPointTag, isEntryPoint)
        }
    }

    /**
     * The superclass dismissal runs first, then the shared teardown.
     */
    override fun dismiss() {
        super.dismiss()
        disposeAndFocusAndHideParent()
    }

    /**
     * onDismissRequested and onDismissClicked are open and by default route here, while
     * onDownClicked always goes through close.
     */
    open fun close() = dismiss()

    open fun onDismissRequested() = close()

    open fun onDismissClicked() = close()

    fun onDownClicked() = close()

    /**
     * Cancel runs the same teardown as dismiss: clear the subscriptions, refocus, play the back sound,
     * hide the parent.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        disposeAndFocusAndHideParent()
    }

    /**
     * The list's theme is used only when isCustomTheme is set and the action has a list with a
     * theme; otherwise the dark-mode resolver's theme is used.
     */
    fun resolveTheme(): Theme {
        val theme = darkModeThemeResolver(context!!)
        return if (isCustomTheme) action?.actionsList?.theme ?: theme else theme
    }

    /**
     * Uses the same fallback rule as resolveTheme: the list's text colour if it is custom and
     * present, else the resolved theme's text colour.
     */
    protected fun tintImage(imageView: ImageView, action: Action?) {
        val theme = darkModeThemeResolver(context!!)
        val textColor = if (isCustomTheme) {
            action?.actionsList?.textColor ?: theme.textColor
        } else {
            theme.textColor
        }
        imageView.drawable.setTint(textColor)
    }

    /**
     * An extension receiver compiles to a first parameter, so without a distinct JVM name this
     * would clash with the two-argument overload.
     */
    @JvmName("tintImageReceiver")
    protected fun ImageView.tintImage(action: Action?) = tintImage(this, action)

    @JvmName("tintTextReceiver")
    protected fun TextView.tintText(action: Action?) = tintText(this, action)

    /**
     * Only stores the flag. Colours change when the tint or resolve methods next run.
     */
    fun applyTheme(isCustomTheme: Boolean) {
        this.isCustomTheme = isCustomTheme
    }

    /**
     * Tints the root layout's background drawable, falling back to the theme's background colour.
     */
    protected fun tintBackground(action: Action?) {
        val theme = darkModeThemeResolver(context!!)
        val backgroundColor = if (isCustomTheme) {
            action?.actionsList?.color ?: theme.backgroundColor
        } else {
            theme.backgroundColor
        }
        constraintLayout.background.setTint(backgroundColor)
    }

    protected fun tintText(textView: TextView, action: Action?) {
        val theme = darkModeThemeResolver(context!!)
        val textColor = if (isCustomTheme) {
            action?.actionsList?.textColor ?: theme.textColor
        } else {
            theme.textColor
        }
        textView.setTextColor(textColor)
    }

    /**
     * Returns the same colour that tintBackground applies, for callers that need the raw int.
     */
    protected fun resolveBackgroundColor(action: Action?): Int {
        val theme = darkModeThemeResolver(context!!)
        val backgroundColorInt = if (isCustomTheme) {
            action?.actionsList?.color ?: theme.backgroundColor
        } else {
            theme.backgroundColor
        }
        return backgroundColorInt
    }

    /**
     * Returns the same colour that tintText applies.
     */
    protected fun resolveTextColor(action: Action?): Int {
        val theme = darkModeThemeResolver(context!!)
        val textColorInt = if (isCustomTheme) {
            action?.actionsList?.textColor ?: theme.textColor
        } else {
            theme.textColor
        }
        return textColorInt
    }

    /**
     * Being an inner class, it reads the outer action each time bindColors runs, so it picks up
     * streamed updates.
     */
    inner class ItemViewHolder {
        lateinit var tickImage: ImageView
        lateinit var itemTextView: TextView
        lateinit var itemExtraTextView: TextView
        lateinit var arrowImage: ImageView

        fun bindColors() {
            tintImage(tickImage, action)
            tintImage(arrowImage, action)
            tintText(itemTextView, action)
            tintText(itemExtraTextView, action)
        }

        /**
         * INVISIBLE keeps the views' layout space, so rows do not shift when they are checked or
         * unchecked.
         */
        fun setChecked(checked: Boolean) {
            tickImage.visibility = if (checked) View.VISIBLE else View.INVISIBLE
            itemExtraTextView.visibility = if (checked) View.VISIBLE else View.INVISIBLE
        }
    }
}

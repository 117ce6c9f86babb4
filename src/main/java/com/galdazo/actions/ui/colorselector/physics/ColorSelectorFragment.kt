/*
 * Hosts a ColorSelectorLayout and handles color picks in one of two modes, read from the arguments
 * that newInstance builds. In list mode a pick is saved into a copy of the ActionsList with the
 * new theme, and the title is bound. In settings mode the pick becomes the light theme color. In
 * both modes a sound plays, and a host that implements ColorPickedListener, captured in onAttach,
 * is told the pick.
 */
package com.galdazo.actions.ui.colorselector.physics

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment

import com.galdazo.actions.ViewIds
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.colorselector.layout.ColorSelectorLayout
import com.galdazo.actions.util.getAppContext

class ColorSelectorFragment : Fragment() {

    /**
     * Set only in list mode, from the serialized argument, and stays null in settings mode.
     */
    var actionsList: ActionsList? = null
        private set
    private var listener: ColorPickedListener? = null
    private var isFromSettings: Boolean = false

    /**
     * The host context implements this to learn which color was picked and at what screen
     * position.
     */
    fun interface ColorPickedListener {
        fun onColorPicked(color: String, screenX: Float, screenY: Float)
    }

    /**
     * Writes into the current arguments bundle if one exists, otherwise into a new one. The list
     * is stored only outside settings mode.
     */
    fun buildArguments(actionsList: ActionsList?, isFromSettings: Boolean): Bundle {
        val existingBundle = arguments ?: Bundle()
        if (!isFromSettings) {
            existingBundle.putSerializable(ARG_ACTIONS_LIST, actionsList)
        }
        existingBundle.putBoolean(ARG_IS_FROM_SETTINGS, isFromSettings)
        return existingBundle
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_list_color_selector, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, listener stays null: picks still persist,
        // but no one is notified.
        if (context is ColorPickedListener) {
            listener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws when arguments is null, so arguments must be set, as newInstance does,
        // before the view is created.
        isFromSettings = arguments?.getBoolean(ARG_IS_FROM_SETTINGS) as Boolean

        if (!isFromSettings) {
            // In list mode the list argument must be present, because a null value makes this cast
            // throw.
            actionsList = arguments?.getSerializable(ARG_ACTIONS_LIST) as ActionsList
            val engineContainer = requireView().findViewById<ColorSelectorLayout>(ViewIds.customListsColorSelector)

            // Setup the callback directly
            engineContainer.onColorSelected = { color, x, y ->
                com.galdazo.actions.util.SoundPlayer.playSound(com.galdazo.actions.util.SoundEffect.ColorScreenBubbleSelect)
                engineContainer.persistUpdate(actionsList!!, actionsList!!.copy(themeIdUntyped = color))
                listener?.onColorPicked(color, x, y)
            }
            bindTitleAndColors()
            // A null or empty themeId falls back to "White".
            val themeId =
                    actionsList?.themeId.takeUnless { it.isNullOrEmpty() }
                            ?: "White"
            engineContainer.setupEngine(themeId, isFromSettings)
            return
        } else {
            val engineContainer = requireView().findViewById<ColorSelectorLayout>(ViewIds.customListsColorSelector)

            // Setup the callback directly
            engineContainer.onColorSelected = { color, x, y ->
                com.galdazo.actions.util.SoundPlayer.playSound(com.galdazo.actions.util.SoundEffect.ColorScreenBubbleSelect)
                ThemePreferences.setLightThemeColor(engineContainer.context!!, color)
                listener?.onColorPicked(color, x, y)
            }
            // Settings mode has no list, so no theme id is passed and no title is bound.
            engineContainer.setupEngine("", isFromSettings)
            return
        }
    }

    private fun bindTitleAndColors() {
        val title = actionsList?.title.orEmpty()
        val chooseColorTitle = requireView().findViewById<TextView>(ViewIds.chooseColorTitle)
        val resources = resources

        chooseColorTitle.setText(resources.getString(R.string.list_choose_a_color, title))

        // The text color comes from the dark-mode theme resolver applied to the application
        // context, not to the fragment's context.
        val theme = ThemePreferences.getDarkModeThemeResolver()(getAppContext())
        chooseColorTitle.setTextColor(theme.textColor)

        val constraintSet = ConstraintSet()
        val constraintLayout = requireView().findViewById<ConstraintLayout>(ViewIds.chooseColorContent)
        constraintSet.clone(constraintLayout)
        // The title's bottom constraint is cleared and re-anchored to the top of the guideline,
        // and the cloned set is then applied back to the same layout.
        constraintSet.clear(R.id.chooseColorTitle, ConstraintSet.BOTTOM)
        constraintSet.connect(
                R.id.chooseColorTitle,
                ConstraintSet.BOTTOM,
                R.id.chooseColorTitleGuideline,
                ConstraintSet.TOP
        )
        val constraintLayout2 = requireView().findViewById<ConstraintLayout>(ViewIds.chooseColorContent)
        constraintSet.applyTo(constraintLayout2)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the current list and mode in the fragment arguments
        buildArguments(actionsList, isFromSettings)
    }

    companion object {
        private const val ARG_ACTIONS_LIST = "actions_list"
        private const val ARG_IS_FROM_SETTINGS = "is_from_settings"

        fun newInstance(
                isFromSettings: Boolean = false,
                actionsList: ActionsList? = null
        ): ColorSelectorFragment {
            val fragment = ColorSelectorFragment()
            fragment.arguments = fragment.buildArguments(actionsList, isFromSettings)
            return fragment
        }
    }
}

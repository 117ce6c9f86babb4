/*
 * Shows the general settings list and acts on its clicks. onViewCreated fills the menu
 * RecyclerView with a SettingsListAdapter, which is fed by the stream factory and routes clicks to
 * handleMenuItem. A dark-mode choice saves a theme name, tells the host through ThemeListener and
 * plays a sound and haptic. The checkbox stores its int, and the reset button opens a confirmation
 * dialog. Confirming clears several preference groups and then installs a new adapter so the list
 * is rebuilt from the reset values. The open callbacks, the factory and resetPreferences let
 * subclasses replace the persistence steps.
 */
package com.galdazo.actions.account.form.field

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdazo.actions.release.R
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.SettingsListAdapter
import com.galdazo.actions.settings.menu.resetItemPrefs
import com.galdazo.actions.account.form.permission.resetShowEvents
import com.galdazo.actions.account.form.putPreferenceInt
import com.galdazo.actions.settings.sounds.resetSettings
import com.galdazo.actions.sync.ThemeMode
import com.galdazo.actions.sync.ThemePreferences.setTheme
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.fragment_settings_general.*

open class GeneralSettingsFragment : SettingsFragment() {

    companion object

    // The host implements this so a theme change can be applied right away. It is picked up in
    // onAttach.
    interface ThemeListener {
        fun setDarkMode(isDark: Boolean)
    }

    private val prefStreamFunction = ::generalMenuPrefOnceAndStream
    private val persistThemeFunction = ::setTheme

    // This stays null when the host does not implement ThemeListener, and every call site then
    // skips notification.
    var themeListener: ThemeListener? = null
        private set

    // Saves the chosen ThemeMode name through setTheme, using the fragment's current context.
    open val themeNameCallback: (String) -> Unit = { themeName ->
        persistThemeFunction(context!!, themeName)
    }

    // Stores the checkbox int under listsEdgeSetting's id.
    open val edgeCallback: (Int) -> Unit = { flag ->
        putPreferenceInt(context!!, listsEdgeSetting.id, flag)
    }


    // A null value is ignored completely. Any dark-mode value other than LIGHT.ordinal is treated
    // as DARK, and the sound and haptic play for every dark-mode choice.
    private fun handleMenuItem(item: MenuItem, value: Int?) {
        value?.apply {
            when (item.id) {

                darkModeSetting.id -> {
                    when(value) {
                        ThemeMode.LIGHT.ordinal -> {
                            themeNameCallback.invoke(ThemeMode.LIGHT.name)
                            themeListener?.setDarkMode(false)
                        }
                        ThemeMode.DARK.ordinal -> {
                            themeNameCallback.invoke(ThemeMode.DARK.name)
                            themeListener?.setDarkMode(true)
                        }
                        else -> {
                            themeNameCallback.invoke(ThemeMode.DARK.name)
                            themeListener?.setDarkMode(true)
                        }
                    }
                    SoundPlayer.playSound(SoundEffect.SettingsTurnOn)
                    SoundPlayer.playHaptic(view)
                }
                listsEdgeSetting.id -> edgeCallback.invoke(value)
                resetAllSetting.id -> showResetDialog()


                else -> Log.e("General", "Menu Item Click.")
            }
        }
    }

    // Each call of the returned lambda builds a new preference stream for the current context.
    open fun makeMenuSourceFactory(): () -> Flowable<MenuItemsDiff> = {
        prefStreamFunction(context!!)
    }

    private fun showResetDialog() {
        AlertDialog.Builder(this@GeneralSettingsFragment.context)
            .setTitle(resources.getString(R.string.are_you_sure))
            .setMessage(resources.getString(R.string.reset_preferences_message))
            .setPositiveButton(
                resources.getString(R.string.dialog_yes),
                object : DialogInterface.OnClickListener {
                    // Runs only if the fragment still has a context. Swapping in a new adapter,
                    // with the same click wiring as onViewCreated, rebuilds the list from the
                    // cleared values. The host is then told to use light mode, whatever theme is
                    // stored.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        context?.let {
                            resetPreferences(it)
                            with(menu) {
                                adapter = SettingsListAdapter(
                                    resources,
                                    makeMenuSourceFactory())
                                    .apply {
                                        setItemClickListener { item, value -> handleMenuItem(item, value) }
                                    }
                            }
                            themeListener?.setDarkMode(false)
                        }
                    }
                })
            .setNegativeButton(resources.getString(R.string.dialog_no), NoOpClickListener())
            .show()
    }

    // The negative button only closes the dialog.
    private class NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_general, container, false)
    }

    // Must run before any click can notify a listener, because this is the only place
    // themeListener is set.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ThemeListener) {
            themeListener = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // menu is the RecyclerView from the synthetic layout import. Any change to this adapter
        // wiring must also be made in showResetDialog.
        menu.apply {
            layoutManager = LTRLinearLayoutManager(context)
            adapter = SettingsListAdapter(resources, makeMenuSourceFactory())
                .apply {
                    setItemClickListener { item, value -> handleMenuItem(item, value) }
                }
        }
    }

    // Legacy keys are cleared first, and then three other preference groups are reset in the order
    // shown.
    protected open fun resetPreferences(context: Context) {
        clearLegacyPrefs(context)
        resetItemPrefs(context)
        resetSettings(context)
        resetShowEvents(context)
    }

    override fun getTitle(): String? = resources.getString(R.string.general)
}

/*
 * Shows the sound and haptic settings as a checkbox list in a RecyclerView and writes the user's
 * choices back to preferences. The list adapter gets a lambda that calls soundsMenuFactory with
 * the fragment's context and settingDefaults, and it renders the MenuItemsDiff values that stream
 * emits. Item clicks go to handleToggle, which stores the new value through the matching toggle
 * lambda and then, when the value is nonzero, plays a confirmation sound or haptic pulse. The
 * factory, toggles and playback methods are open so they can be swapped. Each one that reads
 * context!! needs the fragment to be attached.
 */
package com.galdazo.actions.settings.sounds

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.SettingsListAdapter
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.account.form.putPreferenceInt
import com.galdazo.actions.util.LTRLinearLayoutManager
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Flowable
import kotlin.reflect.KFunction2
import mu.KLogging

open class SoundSettingsFragment : SettingsFragment() {

    /**
     * Default is soundsPrefsMenuOnceAndStream, which takes a context plus the item-to-default map
     * and returns the diff stream the adapter renders.
     */
    open val soundsMenuFactory: KFunction2<Context, Map<MenuItem, Int>, Flowable<MenuItemsDiff>> =
        ::soundsPrefsMenuOnceAndStream

    /**
     * Stores the clicked value under the item's id as its key; context!! throws if the fragment is
     * detached at click time.
     */
    open val soundEffectsToggle: (Int) -> Unit =
        { value -> putPreferenceInt(context!!, soundEffectsPref.id, value) }

    open val hapticToggle: (Int) -> Unit =
        { value -> putPreferenceInt(context!!, hapticPref.id, value) }

    /**
     * A null value is dropped with no write, and ids other than the two prefs are ignored. For
     * example, value 1 for soundEffectsPref stores 1 and then plays the turn-on sound, while value
     * 0 stores 0 silently.
     */
    private fun handleToggle(item: MenuItem, value: Int?) {
        value?.let { preferenceValue ->
            val id = item.id
            when {
                id == soundEffectsPref.id -> {
                    soundEffectsToggle.invoke(preferenceValue)
                    // Feedback is played only when switching on, after the write.
                    if (preferenceValue.isNonZero()) {
                        playTurnOnSound()
                    }
                }
                id == hapticPref.id -> {
                    hapticToggle.invoke(preferenceValue)
                    if (preferenceValue.isNonZero()) {
                        playHapticFeedback()
                    }
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.menu).run {
            layoutManager = LTRLinearLayoutManager(context)
            // The adapter receives a lambda rather than a stream, so the factory runs when the
            // adapter invokes it, and context is read at that moment.
            adapter = SettingsListAdapter(resources, { soundsMenuFactory(this@SoundSettingsFragment.context!!, settingDefaults) }).also { listAdapter ->
                listAdapter.setItemClickListener(this@SoundSettingsFragment::handleToggle)
            }
        }
    }

    override fun getTitle(): String {
        return resources.getString(R.string.sounds)
    }

    open fun playHapticFeedback() {
        SoundPlayer.playHaptic(view)
    }

    open fun playTurnOnSound() {
        SoundPlayer.playSound(SoundEffect.SettingsTurnOn)
    }

    companion object : KLogging()
}

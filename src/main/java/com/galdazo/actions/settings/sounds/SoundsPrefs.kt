/*
 * Defines the two checkbox settings and their default values. It also exposes Boolean streams of
 * each stored value and builds the diffed menu stream shown by the settings screen. All reads go
 * through ThemePreferences.getPreferences(context) wrapped in RxSharedPreferences. In the menu
 * stream, the item keys and their current values are combined, turned into a list of MenuItem by
 * preferenceCombiner, and passed through scanPairs. There, MenuItemsDiffer compares each list with
 * the one before it and yields a DiffUtil result.
 */
package com.galdazo.actions.settings.sounds

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.membership.MembershipDiffCallback
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemType
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.account.form.combineKeysAndValuesOnce
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.account.form.menuItemKeys
import com.galdazo.actions.account.form.observeMenuItemValue
import com.galdazo.actions.account.form.preferenceCombiner
import com.galdazo.actions.util.scanPairs
import io.reactivex.rxkotlin.Flowables
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

internal val soundEffectsPref = MenuItem(
    id = "com.galdazo.actions.PLAY_SOUND_EFFECTS",
    type = MenuItemType.CHECKBOX,
    title = R.string.play_sound_effects
)

internal val hapticPref = MenuItem(
    id = "com.galdazo.actions.PLAY_HAPTIC_FEEDBACK",
    type = MenuItemType.CHECKBOX,
    title = R.string.play_haptic_feedback
)

/**
 * Shared by both observers, the fragment and the menu stream: sound effects maps to 1 and haptic
 * to 0.
 */
internal val settingDefaults = mapOf(
    soundEffectsPref to 1,
    hapticPref to 0)

/**
 * Emits true for any nonzero stored value; LATEST drops all but the newest value when a subscriber
 * falls behind.
 */
fun observeHapticEnabled(context: Context): Flowable<Boolean> {
    return RxSharedPreferences.create(ThemePreferences.getPreferences(context))
            .observeMenuItemValue(hapticPref, settingDefaults)
            .map { value -> value.isNonZero() }
            .toFlowable(BackpressureStrategy.LATEST)
}

fun observeSoundEffectsEnabled(context: Context): Flowable<Boolean> {
    return RxSharedPreferences.create(ThemePreferences.getPreferences(context))
            .observeMenuItemValue(soundEffectsPref, settingDefaults)
            .map { value -> value.isNonZero() }
            .toFlowable(BackpressureStrategy.LATEST)
}

/**
 * scanPairs starts from an empty list, so the first list is compared against nothing; later lists
 * are compared with the previous emission.
 */
internal fun soundsPrefsMenuOnceAndStream(context: Context, defaultValues: Map<MenuItem, Int>): Flowable<MenuItemsDiff> {
    return Flowables.combineLatest(
        menuItemKeys(defaultValues),
        combineKeysAndValuesOnce(context, defaultValues))
        .map(preferenceCombiner())
        .scanPairs(emptyList(), MenuItemsDiffer)
}

/**
 * Removes three keys, including one for reminder sounds that this file does not define; each key
 * gets its own editor and an asynchronous apply.
 */
fun resetSettings(context: Context) {
    val prefsKeys = listOf(
        "com.galdazo.actions.PLAY_SOUND_EFFECTS",
        "com.galdazo.actions.PLAY_HAPTIC_FEEDBACK",
        "com.galdazo.actions.REMINDER_SOUNDS")

    for (key in prefsKeys) {
        ThemePreferences.getPreferences(context).edit()
                .remove(key)
                .apply()
    }

}

// Builds the diff between the previous and the current menu item list.
private object MenuItemsDiffer : (List<MenuItem>, List<MenuItem>) -> MenuItemsDiff {

    /**
     * calculateDiff works out the item moves, inserts and removals between the two lists; the
     * result is returned together with newList so a consumer can swap in the list and dispatch the
     * changes.
     */
    override fun invoke(oldList: List<MenuItem>, newList: List<MenuItem>): MenuItemsDiff {
        val diffResult = DiffUtil.calculateDiff(MembershipDiffCallback(oldList, newList))
        return MenuItemsDiff(newList, diffResult)
    }

}

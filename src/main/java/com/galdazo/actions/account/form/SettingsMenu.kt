/*
 * Builds the top-level settings menu and the helpers that read and write integer menu preferences.
 * preferencesMenuOnceAndStream maps each membership emission to the section list and starts with
 * the list for an anonymous membership. It hands scanPairs an empty seed and a lambda that diffs
 * an old list against a new one. combineKeysAndValues reads stored integers from ThemePreferences,
 * preferenceCombiner copies them into the items' checked field, and putPreferenceInt writes to
 * those same preferences.
 */
package com.galdazo.actions.account.form

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.galdazo.actions.model.Membership
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.sync.membershipConnectableFlowable
import com.galdazo.actions.membership.MembershipDiffCallback
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemType
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.util.scanPairs
import io.reactivex.Flowable
import io.reactivex.Observable

/**
 * SettingsPreferencesFragment matches a tapped item against these section ids to choose which
 * screen to open.
 */
val generalSection = MenuItem("GENERAL", MenuItemType.GROUP, R.string.general)
val actionsSection = MenuItem("ACTIONS", MenuItemType.GROUP, R.string.actions_settings)
val soundsSection = MenuItem("SOUNDS", MenuItemType.GROUP, R.string.sounds)
val calendarSection = MenuItem("CALENDAR", MenuItemType.GROUP, R.string.events_title)

private val sections: List<MenuItem> = listOf(generalSection, actionsSection, soundsSection, calendarSection)

/**
 * Emits the keys once, in the map's iteration order.
 */
internal fun menuItemKeys(menu: Map<MenuItem, Int>): Flowable<List<MenuItem>> =
        Flowable.just(menu.keys.toList())

/**
 * Falls back to the item's value in the map, or to 0 when the item is not in the map.
 */
internal fun RxSharedPreferences.observeMenuItemValue(menuItem: MenuItem, menu: Map<MenuItem, Int>): Observable<Int> =
        getInteger(menuItem.id, menu[menuItem] ?: 0).asObservable()

// Parses a comma separated preference value into its integers; an empty value gives an empty array.
internal fun RxSharedPreferences.observeIntArrayPreference(key: String): Observable<IntArray> =
        getString(key).asObservable().map { str ->
            if (str.isNotEmpty()) {
                // A part that is not a plain integer, such as " 2" with a space, makes toInt
                // throw, and the map operator passes that on as an error.
                str
                        .split(',')
                        .map { obj: String -> obj.toInt() }
                        .toIntArray()
            } else {
                intArrayOf()
            }
        }

/**
 * Every membership gets the same four sections.
 */
fun preferencesMenu(membership: Membership): List<MenuItem> = sections

fun preferencesMenuOnceAndStream(): Flowable<MenuItemsDiff> {
    // startWith lets the menu appear before membershipConnectableFlowable emits anything.
    val combined = membershipConnectableFlowable
            .map(::preferencesMenu)
            .startWith(preferencesMenu(Membership(anonymous = true)))

    return combined.scanPairs(listOf<MenuItem>()) { old: List<MenuItem>, new: List<MenuItem> ->
        MenuItemsDiff(new, DiffUtil.calculateDiff(MembershipDiffCallback(old, new)))
    }
}

internal fun Int.isNonZero() = (this != 0)

/**
 * Only checkbox and radio-group items read storage, for example a checkbox whose map value is 1
 * and that has nothing stored gives id to 1. Every other type gives 0. If two items share an id,
 * toMap keeps the last.
 */
private fun combineKeysAndValues(context: Context, menu: Map<MenuItem, Int>) = menu.keys.map {
    when (it.type) {
        MenuItemType.CHECKBOX, MenuItemType.RADIO_GROUP -> {
            val key = it.id
            val prefs = ThemePreferences.getPreferences(context)
            key to prefs.getInt(key, menu[it] ?: 0)
        }
        else -> {
            it.id to 0
        }
    }
}.toMap()

fun combineKeysAndValuesOnce(context: Context, menu: Map<MenuItem, Int>): Flowable<Map<String, Int>> =
        Flowable.just(combineKeysAndValues(context, menu))

/**
 * Calendar account items pass through unchanged. Any other item whose id is missing from opts gets
 * a null checked value.
 */
private fun applyPreferenceValues(menu: List<MenuItem>, opts: Map<String, Int>): List<MenuItem> = menu.map {
    when (it.type) {
        MenuItemType.CALENDAR_ACCOUNT -> {
            it
        }
        else -> it.copy(checked = opts[it.id])
    }
}

fun preferenceCombiner(): (Pair<List<MenuItem>, Map<String, Int>>) -> List<MenuItem> = {
    val first: List<MenuItem> = it.first
    val prefs: Map<String, Int> = it.second

    applyPreferenceValues(first, prefs)
}

/**
 * apply() queues the write in the background, so this returns before the value reaches disk.
 */
fun putPreferenceInt(context: Context, key: String, value: Int) {
    ThemePreferences.getPreferences(context).edit().putInt(key, value).apply()
}

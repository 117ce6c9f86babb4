/*
 * Defines the two checkbox menu items for action settings and builds reactive streams from their
 * stored preferences. The menu stream combines the keys from the given defaults with the stored
 * values and merges them into an item list. It then pairs each list with a DiffUtil result, so an
 * adapter can update only what changed. Each of the two Boolean streams watches one item, and
 * resetItemPrefs removes both stored keys.
 */
package com.galdazo.actions.settings.menu

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.galdazo.actions.release.R
import com.galdazo.actions.membership.MembershipDiffCallback
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemType
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.account.form.combineKeysAndValuesOnce
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.account.form.menuItemKeys
import com.galdazo.actions.account.form.observeMenuItemValue
import com.galdazo.actions.account.form.preferenceCombiner
import com.galdazo.actions.sync.ThemePreferences.getPreferences
import com.galdazo.actions.util.scanPairs
import io.reactivex.rxkotlin.Flowables
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

val swipeItem: MenuItem = MenuItem(
        "com.galdazo.actions.SWIPE_RIGHT_COMPLETE", MenuItemType.CHECKBOX, R.string.swipe_right)
val colouredItem: MenuItem = MenuItem(
        "com.galdazo.actions.SHOW_COLOURED_ACTIONS", MenuItemType.CHECKBOX, R.string.show_colored_actions)

/**
 * Gives each item its position. The same map is used as the order when reading single values, and
 * the fragment passes it as the defaults for the menu stream.
 */
val itemOrder = mapOf(
        swipeItem to 0,
        colouredItem to 1)

fun actionsPrefsMenuOnceAndStream(context: Context,
                                  defaultValues: Map<MenuItem, Int>): Flowable<MenuItemsDiff> {
    return Flowables.combineLatest(menuItemKeys(defaultValues),
            combineKeysAndValuesOnce(context, itemOrder))
        .map(preferenceCombiner())
        .scanPairs(emptyList(), { oldItems, newItems ->
            val diffResult = DiffUtil.calculateDiff(MembershipDiffCallback(oldItems, newItems))
            MenuItemsDiff(newItems, diffResult)
        })
}

fun swipeEnabledStream(context: Context): Flowable<Boolean> {
    val prefs = RxSharedPreferences.create(getPreferences(context))
    // The stored value is treated as a position and turned into a Boolean by isNonZero; LATEST
    // keeps only the newest value if the consumer falls behind.
    return prefs.observeMenuItemValue(swipeItem, itemOrder)
        .map { position -> position.isNonZero() }
        .toFlowable(BackpressureStrategy.LATEST)
}

fun colouredEnabledStream(context: Context): Flowable<Boolean> {
    val prefs = RxSharedPreferences.create(getPreferences(context))
    return prefs.observeMenuItemValue(colouredItem, itemOrder)
        .map { position -> position.isNonZero() }
        .toFlowable(BackpressureStrategy.LATEST)
}

fun resetItemPrefs(context: Context) {
    // These strings match the ids of swipeItem and colouredItem; each key is removed through its
    // own editor and an asynchronous apply.
    listOf("com.galdazo.actions.SWIPE_RIGHT_COMPLETE",
            "com.galdazo.actions.SHOW_COLOURED_ACTIONS").forEach { id ->
        getPreferences(context).edit().remove(id).apply()
    }
}

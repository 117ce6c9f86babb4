/*
 * Builds the general settings menu, made of three headings, a dark-mode radio group, a list-edge
 * checkbox and a reset button, and turns stored values into list updates for the settings adapter.
 * generalMenuPrefOnceAndStream pairs the fixed default map with the dark-mode stream and gives
 * each item an integer value. MenuItemMapper then copies the items with those values, and a
 * DiffUtil result against the previous list is attached to each emission. observeListsEdge exposes
 * the checkbox alone as a Boolean stream. clearLegacyPrefs deletes a fixed set of keys during a
 * reset.
 */
package com.galdazo.actions.account.form.field

import android.content.Context
import androidx.recyclerview.widget.DiffUtil
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.galdazo.actions.release.R
import com.galdazo.actions.membership.MembershipDiffCallback
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemType
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.account.form.observeMenuItemValue
import com.galdazo.actions.sync.ThemeMode
import com.galdazo.actions.sync.ThemePreferences.getPreferences
import com.galdazo.actions.sync.ThemePreferences.darkModeOnceAndStream
import com.galdazo.actions.util.scanPairs
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.combineLatest

private val darkModeHeader = MenuItem("DARK_MODE_HEADER",
    MenuItemType.HEADING,
    R.string.dark_mode,
    isHeader = true)

val darkModeSetting = MenuItem("com.galdazo.actions.DARK_MODE",
    MenuItemType.RADIO_GROUP,
    R.string.dark_mode,
    options = listOf(R.string.off, R.string.on))

private val listsHeader = MenuItem("LISTS_HEADER",
        MenuItemType.HEADING,
        R.string.lists,
        isHeader = true)

val listsEdgeSetting = MenuItem("com.galdazo.actions.LISTS_USE_EDGE",
        MenuItemType.CHECKBOX,
        R.string.use_edge)

private val resetHeader = MenuItem("RESET_HEADER",
        MenuItemType.HEADING,
        R.string.reset,
        isHeader = true)

val resetAllSetting = MenuItem("com.galdazo.actions.RESET_ALL_PREFERENCES",
        MenuItemType.BUTTON,
        R.string.reset_preferences)


/**
 * mapOf keeps insertion order, so this order is the on-screen menu order used by MenuItemMapper.
 * The values are the fallbacks used when nothing is stored.
 */
val defaultValues = mapOf(
    darkModeHeader to 0,
    darkModeSetting to ThemeMode.DARK.ordinal,
    listsHeader to 0,
    listsEdgeSetting to 0,
    resetHeader to 0,
    resetAllSetting to 0
)

/**
 * Emits the single default map and completes, so combineLatest keeps pairing it with every later
 * theme value.
 */
private fun defaultMenuFlowable(): Flowable<Map<MenuItem, Int>> {
    return Flowable.just(defaultValues)
}

// Combines the menu defaults with the stored theme and preference values and emits list diffs
fun generalMenuPrefOnceAndStream(context: Context): Flowable<MenuItemsDiff> {
    // The defaults emit only once, so the whole mapping below reruns only when darkModeOnceAndStream emits.
    // Stored checkbox values are read again only at those points.
    return defaultMenuFlowable()
            .combineLatest(darkModeOnceAndStream(context))
            .map(Function<Pair<Map<MenuItem, Int>, String>, Map<String, Int>> { pair ->
                val (menuItems, theme) = pair
                // Turns each item into an id/value pair. For example, a theme string matching
                // neither LIGHT.value nor DARK.value still gives DARK.ordinal.
                menuItems.keys.map { item ->
                    when (item.type) {
                        MenuItemType.CHECKBOX, MenuItemType.RADIO_GROUP -> {
                            when(item.id) {
                                darkModeSetting.id -> {
                                    when (theme) {
                                        ThemeMode.LIGHT.value -> Pair( item.id, ThemeMode.LIGHT.ordinal)
                                        ThemeMode.DARK.value -> Pair( item.id, ThemeMode.DARK.ordinal)
                                        else -> Pair(item.id, ThemeMode.DARK.ordinal)
                                    }
                                }
                                else-> {
                                    // Only the checkbox reaches this branch. A missing key falls
                                    // back to its entry in defaultValues, which is 0 for
                                    // listsEdgeSetting.
                                    val prefs = getPreferences(context)
                                    Pair(item.id, prefs.getInt(item.id, defaultValues[item] ?: 0))
                                }
                            }

                        }
                        else -> {
                            // Headings and the button carry no state, so they always get 0.
                            Pair(item.id, 0)
                        }
                    }
                }.toMap()
            })
            .map(MenuItemMapper())
            .scanPairs(emptyList()) { oldItems, items ->
                val diff = DiffUtil.calculateDiff(MembershipDiffCallback(oldItems,
                        items))
                // The first emission is compared against an empty list, so its diff contains only
                // inserts.
                MenuItemsDiff(
                        items,
                        diff)
            }
}

/**
 * BackpressureStrategy.LATEST keeps only the newest value when the consumer falls behind.
 */
fun observeListsEdge(context: Context): Flowable<Boolean> {
    return RxSharedPreferences.create(getPreferences(context))
            .observeMenuItemValue(
                    listsEdgeSetting,
                    defaultValues)
            .map(ListsEdgeMapper())
            .toFlowable(BackpressureStrategy.LATEST)
}

/**
 * One removed key equals listsEdgeSetting's id, so after a reset the checkbox reads its default 0
 * again.
 */
fun clearLegacyPrefs(context: Context) {
    listOf(
        "com.galdazo.actions.THEME",
        "com.galdazo.actions.LIGHT_THEME_COLOR",
        "com.galdazo.actions.LISTS_USE_EDGE"
    ).forEach {
        getPreferences(context).edit().remove(it).apply()
    }
}

private class MenuItemMapper : Function<Map<String, Int>, List<MenuItem>> {
    override fun apply(t: Map<String, Int>): List<MenuItem> {
        return mergeWithValues(
                items = defaultValues.keys.toList(),
                preferences = t)
    }
}

/**
 * An item whose id is absent from preferences gets checked = null.
 */
private fun mergeWithValues(items: List<MenuItem>, preferences: Map<String, Int>): List<MenuItem> {
    return items.map { it.copy(checked = preferences[it.id]) }
}

private class ListsEdgeMapper : Function<Int, Boolean> {
    override fun apply(t: Int): Boolean {
        return t.isNonZero()
    }
}

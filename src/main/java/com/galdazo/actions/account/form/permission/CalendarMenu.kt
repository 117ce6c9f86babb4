/*
 * Builds the calendar section of a settings menu and stores its choices in shared preferences.
 * calendarMenuItemsOnceAndStream joins the fixed items with the device's calendars, but only when
 * calendar read permission is granted. It then merges stored preference values and emits each new
 * list with a DiffUtil result against the previous one. The shown calendars are kept as a
 * comma-separated id string under one key, which setCalendarShown edits and observeShownCalendars
 * watches. The show-events checkbox has its own key, read by observeShowEvents and cleared by
 * resetShowEvents.
 */
package com.galdazo.actions.account.form.permission

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.recyclerview.widget.DiffUtil
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.galdazo.actions.calendar.CalendarAccount
import com.galdazo.actions.calendar.calendarsOnceAndStream
import com.galdazo.actions.membership.MembershipDiffCallback
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.MenuItemType
import com.galdazo.actions.membership.MenuItemsDiff
import com.galdazo.actions.account.form.combineKeysAndValuesOnce
import com.galdazo.actions.account.form.preferenceCombiner
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.account.form.observeIntArrayPreference
import com.galdazo.actions.account.form.observeMenuItemValue
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences.getPreferences
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.scanPairs
import com.vanniktech.rxpermission.RealRxPermission
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.rxkotlin.Flowables
import java.util.Locale

val showEventsItem = MenuItem("com.galdazo.actions.SHOW_EVENTS_ON_SCHEDULE", MenuItemType.CHECKBOX, R.string.timepage_show_events)

private val calendarsTitleItem = MenuItem("com.galdazo.actions.CALENDARS_TITLE", MenuItemType.HEADING, R.string.calendars)

/**
 * The checkbox is paired with 0, and this map is passed with it to the preference helpers.
 */
val CALENDAR_MENU = mapOf(
        showEventsItem to 0
)

/**
 * Map plus keeps insertion order, so the list is the checkbox followed by the calendars heading.
 */
val calendarMenuItems = (CALENDAR_MENU + mapOf(
        calendarsTitleItem to 0
)).keys.toList()

/**
 * The permission is checked once, when this function is called, not on each subscription. Without
 * it only the checkbox is listed, with no heading or calendars, until a new stream is built.
 */
fun calendarMenuItemsOnceAndStream(): Flowable<MenuItemsDiff> = Flowables.combineLatest(
        Flowable.just(RealRxPermission.getInstance(getAppContext()).isGranted(Manifest.permission.READ_CALENDAR))
                .flatMap { granted: Boolean -> if (granted) calendarMenuItems.combineWithCalendars(getAppContext()) else Flowable.just(CALENDAR_MENU.keys.toList()) },
        combineKeysAndValuesOnce(getAppContext(), CALENDAR_MENU))
        .map(preferenceCombiner())
        .scanPairs(listOf()) { old, new ->
            val diffCallback = MembershipDiffCallback(old, new)
            val diffResult = DiffUtil.calculateDiff(diffCallback)

            MenuItemsDiff(new, diffResult)
        }

/**
 * Reads the stored ids, adds or removes one, and writes the result back. For example, "3,7" with
 * Add 7 gives 3,7,7, which distinct turns back into "3,7". Remove 3 then leaves "7", and removing
 * the last id stores an empty string.
 */
fun setCalendarShown(id: Int, changeType: ChangeType, context: Context) {
    getIntArray(getPreferences(context), "com.galdazo.actions.SHOWN_CALENDARS")
            .run {
                if (changeType === ChangeType.Add) {
                    plus(listOf(id))
                            .distinct()
                            .toIntArray()
                } else {
                    // Remove drops every copy of the id and does nothing if it is absent.
                    filter { i -> i != id }.toIntArray()
                }
            }.apply {
                val editor = getPreferences(context).edit()
                // apply writes asynchronously, and observers of the key pick up the new string.
                editor.putIntArray("com.galdazo.actions.SHOWN_CALENDARS", this).apply()
            }
}

/**
 * Removing the key, rather than writing 0, lets readers fall back to their default.
 */
fun resetShowEvents(context: Context) {
    listOf(
            showEventsItem.id
    ).forEach {
        getPreferences(context).edit().remove(it).apply()
    }
}

fun observeShowEvents(context: Context): Flowable<Boolean> =
        RxSharedPreferences
                .create(getPreferences(context))
                .observeMenuItemValue(showEventsItem, CALENDAR_MENU)
                .map { i: Int -> i.isNonZero() }
                .toFlowable(BackpressureStrategy.LATEST)

fun observeShownCalendars(context: Context): Flowable<IntArray> = RxSharedPreferences
        .create(getPreferences(context))
        .observeIntArrayPreference("com.galdazo.actions.SHOWN_CALENDARS")
        .toFlowable(BackpressureStrategy.LATEST)

/**
 * Emits again whenever either the calendar list or the shown-id set changes.
 */
private fun List<MenuItem>.combineWithCalendars(context: Context): Flowable<List<MenuItem>> =
        Flowables.combineLatest(
                calendarsOnceAndStream(context.contentResolver),
                observeShownCalendars(context)
        ).map { (calendars, shown): Pair<List<CalendarAccount>, IntArray> ->
            this + calendars.map { item ->
                MenuItem(item.id, MenuItemType.CALENDAR_ACCOUNT, -1, subtitleText = item.name,
                        checked = if (shown.contains(item.id.toInt())) 1 else 0, calendar = item)
            }.sortedWith(compareBy({ it.calendar?.name?.toLowerCase(Locale.getDefault()) },
                    { it.calendar?.accountName?.toLowerCase(Locale.getDefault()) }))
        }

/**
 * A missing key yields "", which splits into one empty piece that the filter drops, giving an
 * empty array.
 */
private fun getIntArray(prefs: SharedPreferences, key: String): IntArray =
        prefs.getString(key, "").orEmpty().split(',').filter { it.isNotEmpty() }.map { it.toInt() }.toIntArray()

/**
 * Writes the ids as, for example, [3, 7] to "3,7".
 */
private fun SharedPreferences.Editor.putIntArray(key: String, value: IntArray): SharedPreferences.Editor =
        putString(key, value.joinToString(","))

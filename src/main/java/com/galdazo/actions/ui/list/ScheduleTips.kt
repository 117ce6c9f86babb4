/*
 * Uses the same tip mechanism as the logbook, applied to the schedule list and keyed by its own
 * preference flag.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import com.galdazo.actions.App
import com.galdazo.actions.model.Actions
import com.galdazo.actions.release.R

private val tipsText = App.requireContext().resources.getString(R.string.schedule_tips)
private val tipsHideText = App.requireContext().resources.getString(R.string.tips_button_hide)

fun createScheduleTipsMapper(c : Context) : (Actions) -> List<IndexedListItem> {
    // The flag is checked on every mapping, and when it is set the tip row is appended after the
    // schedule items.
    return tipsMapper@{ actions : Actions ->
        if (shouldShowScheduleTips(c)) {
            return@tipsMapper createScheduleItems(actions) + scheduleItems(actions) + scheduleTips(actions.defaultTheme)
        } else {
            return@tipsMapper createScheduleItems(actions) + scheduleItems(actions)
        }
    }
}

fun scheduleTips(theme: String) = listOf(
    createTipItem(tipsText, tipsHideText, theme)
)

fun shouldShowScheduleTips(c : Context) = readDescFlag(c)

/**
 * Defaults to true, so the tip shows until hideScheduleTips stores false.
 */
private fun readDescFlag(c : Context) = c
        .getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
        .getBoolean("com.galdazo.actions.SCHEDULE_DESC_FLAG", true)

/**
 * Writes false with apply, which returns before the write reaches disk. The next mapper run leaves
 * the tip out.
 */
fun hideScheduleTips(c: Context) {
    c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("com.galdazo.actions.SCHEDULE_DESC_FLAG", false)
            .apply()
}

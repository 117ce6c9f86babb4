/*
 * Builds the logbook item list and appends a tip row to it, which is shown until a stored
 * preference flag is cleared.
 */
package com.galdazo.actions.ui.list

import android.content.Context
import com.galdazo.actions.App
import com.galdazo.actions.model.Actions
import com.galdazo.actions.release.R

private val tipsText = App.requireContext().resources.getString(R.string.logbook_tips)
private val tipsHideText = App.requireContext().resources.getString(R.string.tips_button_hide)

fun createLogbookTipsMapper(c : Context) : (Actions) -> List<IndexedListItem> {
    // The flag is read every time the mapper runs, so hiding the tips takes effect on the next
    // emission. When tips are shown, the tip row comes last.
    return tipsMapper@{ actions : Actions ->
        if (shouldShowLogbookTips(c)) {
            return@tipsMapper  createLogbookItems(actions) + logbookItems(actions) + logbookTips(actions.defaultTheme)
        } else {
            return@tipsMapper createLogbookItems(actions) + logbookItems(actions)
        }
    }
}

fun logbookTips(theme: String) = listOf(
    createTipItem(tipsText, tipsHideText, theme)
)

fun shouldShowLogbookTips(c : Context) = readDescFlag(c)

private fun readDescFlag(c : Context) = c
        .getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
        .getBoolean("com.galdazo.actions.LOGBOOK_DESC_FLAG", true)

fun hideLogbookTips(c: Context) {
    c.getSharedPreferences("com.galdazo.actions.PREFS_FILE", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("com.galdazo.actions.LOGBOOK_DESC_FLAG", false)
            .apply()
}

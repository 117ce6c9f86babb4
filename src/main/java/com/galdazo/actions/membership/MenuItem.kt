/*
 * Holds one menu entry as an immutable value, with subtitle resolution and two levels of
 * comparison.
 */
package com.galdazo.actions.membership

import android.content.res.Resources
import com.galdazo.actions.calendar.CalendarAccount

data class MenuItem(
    val id: String,
    val type: MenuItemType?,
    val title: Int,
    val subtitleText: String? = null,
    val subtitleId: Int? = null,
    val options: List<Int>? = null,
    val titleUpperCase: Boolean = false,
    val checked: Int? = null,
    val calendar: CalendarAccount? = null,
    val isHeader: Boolean = false
) {
    fun resolveSubtitle(resources: Resources): String? {
        // subtitleId wins; subtitleText, possibly null, is used only when subtitleId is null.
        return subtitleId?.let { resources.getString(it) } ?: subtitleText
    }

    infix fun isEqualTo(item: MenuItem): Boolean {
        return this == item
    }

    /**
     * Checks id alone, whereas isEqualTo compares every constructor field.
     */
    infix fun hasSameId(item: MenuItem): Boolean {
        return id == item.id
    }
}

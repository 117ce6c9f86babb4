/*
 * Callback that receives a whole set of weekdays at once.
 */
package com.galdazo.actions.ui.views

import org.threeten.bp.DayOfWeek

interface WeekdaysListener {
    fun onWeekdaysChanged(weekdays: Set<DayOfWeek>)
}

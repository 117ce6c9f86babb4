/*
 * Minutes after midnight for each time of day, e.g. AFTERNOON is 840.
 */
package com.galdazo.actions.ui.details.reminders

enum class TimeOfDay(val minutes: Int) {
    MORNING(8 * 60),
    AFTERNOON(14 * 60),
    EVENING(20 * 60),
    NONE(0)
}

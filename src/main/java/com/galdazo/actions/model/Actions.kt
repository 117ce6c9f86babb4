/*
 * Holds a list of Action values and a default theme with a zoned date; the date and zone getters
 * read from dateTime on each access.
 */
package com.galdazo.actions.model

import com.galdazo.actions.util.ZoneLocalDate
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/**
 * Actions data model.
 */
data class Actions(val dateTime: ZoneLocalDate, val actions: List<Action>, val defaultTheme: String) {
    val date: LocalDate get() = dateTime.date
    val zone: ZoneId get() = dateTime.zone
}

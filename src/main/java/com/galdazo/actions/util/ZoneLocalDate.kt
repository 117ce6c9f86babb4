package com.galdazo.actions.util

import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/**
 * A date together with the zone it belongs to.
 */
data class ZoneLocalDate(val zone: ZoneId, val date: LocalDate)

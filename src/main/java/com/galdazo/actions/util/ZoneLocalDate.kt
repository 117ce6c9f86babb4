package com.galdazo.actions.util

import org.threeten.bp.LocalDate as f_2
import org.threeten.bp.ZoneId as q

/**
 * A date together with the zone it belongs to.
 */
data class ZoneLocalDate(val zone: q, val date: f_2)

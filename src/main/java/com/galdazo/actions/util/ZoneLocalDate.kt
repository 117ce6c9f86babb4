package com.galdazo.actions.util

import org.threeten.bp.f_2
import org.threeten.bp.q

/**
 * A date together with the zone it belongs to.
 */
data class ZoneLocalDate(val zone: q?, val date: f_2?)

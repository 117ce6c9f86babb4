/*
 * Stores a due day packed as a yyyyMMdd integer with a timezone id and optional thisWeek/later
 * markers. Calendar parts are unpacked lazily and clamped, then combined into a LocalDate for
 * formatting and day arithmetic. Every secondary constructor funnels into the primary one.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.galdazo.actions.account.form.isNonZero
import com.galdazo.actions.util.clampInt
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

/**
 * Immutable model class for a due date, with [day] encoded as yyyyMMdd.
 */
data class Due(val day: Int = 0, val timezone: String, val thisWeek: Int? = null, val later: Int? = null) : Serializable {
    @delegate:Exclude @get:Exclude
    val year by lazy { clampInt(day / tenThousand, unixEpochYear, epochMaxYear) }

    @delegate:Exclude @get:Exclude
    val month by lazy { clampInt((day / oneHundred) % oneHundred, 1, maxNumberMonth) }

    @delegate:Exclude @get:Exclude
    val dayOfMonth by lazy { clampInt(Math.max(day % oneHundred, 1), 1, maxNumberDay) }

    @delegate:Exclude @get:Exclude
    val date: LocalDate by lazy { LocalDate.of(year, month, dayOfMonth) }

    @delegate:Exclude @get:Exclude
    val isThisWeek: Boolean by lazy { thisWeek?.isNonZero() ?: false }

    @delegate:Exclude @get:Exclude
    val isLater: Boolean by lazy { later?.isNonZero() ?: false }

    @delegate:Exclude @get:Exclude
    val string by lazy { date.format(dateFormatter) }

    @delegate:Transient
    private val dateFormatter by lazy { DateTimeFormatter.ofPattern("EEE dd LLL", Locale.getDefault()) }
    /**
     * Works through LocalDate, so month and year rollover is handled; thisWeek and later are
     * dropped.
     */
    fun plusDays(days: Long) =
            Due(date.plusDays(days), TimeZone.getTimeZone(timezone))

    constructor(day: Long, timezone: TimeZone, thisWeek: Long? = null, later: Long? = null)
            : this(day.toInt(), timezone.id, thisWeek?.toInt(), later?.toInt())

    constructor(year: Int, month: Int, day: Int, timezone: TimeZone, thisWeek: Boolean = false, later: Boolean = false)
            : this((year * 10000 + month * 100 + day).toLong(), timezone, if (thisWeek) 1 else null, if (later) 1 else null)

    /**
     * Missing day becomes 0, missing timezone the default, and non-Long markers null.
     */
    constructor(map: Map<String, Any?>)
            : this((map["day"] as? Long)
            ?: 0L, (map["timezone"] as String?)?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault(), map["thisWeek"] as? Long, map["later"] as? Long)

    constructor(date: LocalDate, zone: TimeZone) : this(date.year, date.monthValue, date.dayOfMonth, zone)
}

/*
 * Works out the display index for a new action in a schedule section or in a list, using shared
 * replaying streams that are created lazily.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.Due
import com.galdazo.actions.model.calcDisplayIndex
import com.galdazo.actions.model.scheduleSectionIndex
import com.galdazo.actions.util.ZoneLocalDate
import com.galdazo.actions.util.observeDateChanges
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

/**
 * With no due date the result is 0. Otherwise the due date's section for the current day selects
 * the highest existing schedule index, which is passed to calcDisplayIndex. Only the first
 * combined value is used, or 0 if the stream completes before emitting.
 */
fun nextScheduleDisplayIndex(due: Due?): Single<Long> = due?.let {
    val resultToday = BiFunction<ZoneLocalDate, Map<Long?, Long?>, Long> { z, d ->
        calcDisplayIndex(d[scheduleSectionIndex(it.date, z.localDate)], null)
    }

    val results = Flowable.combineLatest(
        observeDateChanges(),
        loadScheduleDisplayIndexes(),
        resultToday)!!
    results.first(0L)
} ?: Single.just(0L)

/**
 * A null or empty list name gives 0 without subscribing. Otherwise the latest per-list maximum for
 * that name goes to calcDisplayIndex.
 */
fun nextListDisplayIndex(list: String?): Single<Long> = (list?.takeIf { it.isNotEmpty() })?.let {
    loadListDisplayIndexes().map {
        calcDisplayIndex(it[list], null)
    }.first(0L)
} ?: Single.just(0L)

internal val ZoneLocalDate.localDate get() = date

fun getActiveActions() = loadActiveActions()

private fun loadActiveActions() = activeActionsLazy.value

/**
 * Kotlin's lazy is synchronized by default, so each supplier runs once and every caller shares one
 * connected stream; the list and schedule streams build on this one.
 */
private val activeActionsLazy = lazy(ActiveActionsSupplier)

private fun loadListDisplayIndexes() = listDisplayIndexesLazy.value

private val listDisplayIndexesLazy = lazy(ListDisplayIndexSupplier)

private fun loadScheduleDisplayIndexes() = scheduleDisplayIndexesLazy.value

private val scheduleDisplayIndexesLazy = lazy(ScheduleDisplayIndexSupplier)

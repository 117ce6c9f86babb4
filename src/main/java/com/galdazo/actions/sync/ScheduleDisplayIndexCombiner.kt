/*
 * Given today's date and the active actions, keys each action by its schedule section and keeps
 * the largest scheduleDisplayIndex per section, giving the map that nextScheduleDisplayIndex
 * reads.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.Action
import com.galdazo.actions.model.scheduleSectionIndex
import com.galdazo.actions.util.ZoneLocalDate
import io.reactivex.functions.BiFunction

object ScheduleDisplayIndexCombiner: BiFunction<ZoneLocalDate, List<Action>, Map<Long?, Long?>> {
    // Actions without a due date are grouped under a null key
    override fun apply(zone: ZoneLocalDate, actions: List<Action>): Map<Long?, Long?> = actions.asSequence().groupBy {
        // Section keys depend on today's date, so the same action can fall into a different
        // section after the date changes.
        it.due?.let { due -> scheduleSectionIndex(due.date, zone.localDate) }
    }.mapValues { (_, v) ->
        v.maxBy {
            it.scheduleDisplayIndex
        }?.scheduleDisplayIndex
    }
}

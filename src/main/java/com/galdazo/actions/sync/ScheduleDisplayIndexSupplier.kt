/*
 * Recomputes the per-section maximum schedule index whenever the date or the active actions
 * change, but only after both have emitted once. It replays just the latest map and connects
 * immediately.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.util.observeDateChanges
import io.reactivex.Flowable
import io.reactivex.flowables.ConnectableFlowable

object ScheduleDisplayIndexSupplier : Function0<ConnectableFlowable<Map<Long?, Long?>>> {
    override fun invoke() = Flowable.combineLatest(
            observeDateChanges(),
            getActiveActions(),
            ScheduleDisplayIndexCombiner)!!
            .replay(1)
            .also { it.connect() }
}

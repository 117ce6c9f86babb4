/*
 * Derives the highest display index per list from the active actions and replays the latest map,
 * connected immediately.
 */
package com.galdazo.actions.sync

import io.reactivex.flowables.ConnectableFlowable

object ListDisplayIndexSupplier : Function0<ConnectableFlowable<Map<String, Long?>>> {
    override fun invoke() = getActiveActions()
        .map(MaxDisplayIndexByListMapper)
        .replay(1)
        .also { it.connect() }
}

/*
 * Turns the shared action map into a list of incomplete actions, then replays the latest list to
 * later subscribers, connecting at once.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.Action
import io.reactivex.flowables.ConnectableFlowable

object ActiveActionsSupplier : Function0<ConnectableFlowable<List<Action>>> {
    override fun invoke() = actionsOnlyConnectableFlowable
        .map(IncompleteActionFilter)
        .replay(1)
        .also { it.connect() }
}

/*
 * Keeps only actions that are neither completed nor marked for deletion, and drops the map's keys.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.Action
import io.reactivex.functions.Function

object IncompleteActionFilter : Function<Map<String, Action>, List<Action>> {
    override fun apply(actions: Map<String, Action>) = actions
        .values
        .filterNot { it.completed || it.markedForDeletion }
}

/*
 * Keeps only actions that are not completed, not marked for deletion and have a due date.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import io.reactivex.functions.Function

internal object ActiveDueFilter : Function<List<Action>, List<Action>> {
    override fun apply(actions: List<Action>): List<Action> = actions.filter {
        !it.completed && !it.markedForDeletion && it.due != null
    }
}

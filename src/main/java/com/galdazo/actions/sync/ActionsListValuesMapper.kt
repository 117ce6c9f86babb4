/*
 * Turns a keyed map of action lists into a plain list of its values and drops the keys.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.ActionsList
import io.reactivex.functions.Function

internal object ActionsListValuesMapper : Function<Map<String, ActionsList>, List<ActionsList>> {

    override fun apply(actionsListsMap: Map<String, ActionsList>): List<ActionsList> = actionsListsMap.values.toList()

}

/*
 * Groups actions by list name and keeps each group's largest displayIndex; for example, indexes 2
 * and 5 in list "A" map "A" to 5.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.Action
import io.reactivex.functions.Function

object MaxDisplayIndexByListMapper : Function<List<Action>, Map<String, Long?>> {
    override fun apply(actions: List<Action>): Map<String, Long?> = actions.groupBy {
        it.list
    }.mapValues { (_, v) ->
        v.maxBy {
            it.displayIndex
        }?.displayIndex
    }
}

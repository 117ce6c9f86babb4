/*
 * Groups the models added, removed and modified in one change set.
 */
package com.galdazo.actions.model

data class Patch<T : Model>(
    val additions: Set<T>,
    val removals: Set<T>,
    val modifications: Set<Modification<T>>
)

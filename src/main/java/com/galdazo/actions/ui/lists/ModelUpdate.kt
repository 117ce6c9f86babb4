/*
 * Holds a list's state before and after one change.
 */
package com.galdazo.actions.ui.lists

import com.galdazo.actions.model.ActionsList

data class ModelUpdate(
    val before: ActionsList?,
    val after: ActionsList?
)

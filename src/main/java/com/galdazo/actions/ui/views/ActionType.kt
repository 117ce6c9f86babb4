/*
 * Names three kinds of action: deletion, undo and finalise.
 */
package com.galdazo.actions.ui.views

enum class ActionType {
    DELETION, UNDO, FINALISE
}

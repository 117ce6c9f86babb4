/*
 * Lists the possible outcomes of a swipe, with NONE meaning no action.
 */
package com.galdazo.actions.ui.list

enum class SwipeAction {
    COMPLETE,
    DELETE,
    RESCHEDULE,
    NONE
}

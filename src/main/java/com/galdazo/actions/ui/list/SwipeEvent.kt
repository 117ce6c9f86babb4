/*
 * Serializable pair of a swipe action and the Action it targets.
 */
package com.galdazo.actions.ui.list

import com.galdazo.actions.model.Action
import java.io.Serializable

data class SwipeEvent(
    val swipedAction: SwipeAction,
    val action: Action
) : Serializable

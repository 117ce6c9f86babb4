/*
 * Declares a single callback that receives an integer position.
 */
package com.galdazo.actions.ui.rating

interface PositionCallback {
   fun onPositionChanged(position: Int)
}

/*
 * Callback that receives the new on or off state after a toggle.
 */
package com.galdazo.actions.actiondetails

interface ToggleListener {
  fun onToggled(isEnabled: Boolean)
}

/*
 * Callback for passing one selected integer value to a listener.
 */
package com.galdazo.actions.ui.views

interface ValueListener {
    fun onValueSelected(value: Int)
}

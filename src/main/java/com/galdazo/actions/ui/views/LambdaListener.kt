/*
 * Adapts a plain Int callback to ValueListener, passing each selected value through unchanged.
 */
package com.galdazo.actions.ui.views

class LambdaListener(private val function : (Int) -> Unit) : ValueListener {
    override fun onValueSelected(data: Int) {
        function(data)
    }
}

/*
 * Pixels per physics unit: 12% of a length, so 1000 gives 120.
 */
package com.galdazo.actions.ui.colorselector.circle

fun scaleUnit(length: Int): Float {
    return length * 12f / 100f
}

/*
 * Tags a bubble view as a round bubble or a boundary.
 */
package com.galdazo.actions.ui.colorselector.physics

enum class BubbleType {
    CIRCLE,
    BOUNDARY
}

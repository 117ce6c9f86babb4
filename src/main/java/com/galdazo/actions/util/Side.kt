/*
 * Enumerates the four sides TOP, BOTTOM, LEFT and RIGHT as constants.
 */
package com.galdazo.actions.util

enum class Side {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT;
}

/*
 * Four named constants with no values or behavior of their own.
 */
package com.galdazo.actions.ui.main

enum class Digit {
    ONE, TWO, THREE, FOUR
}

/*
 * Small numeric extensions: float negation, odd test, forced-negative absolute value, rounding odd
 * values up to even, integer halving and Boolean to 1 or 0.
 */
package com.galdazo.actions.util

import kotlin.math.abs

operator fun Float.unaryMinus(): Float = this * -1

val Int.isOdd: Boolean get() = (this % 2) != 0

fun negateAbs(value: Int): Int = abs(value) * -1

fun Int.roundUpEven(): Int = if (isOdd) this + 1 else this

fun Int.halve(): Int = this / 2

fun Long.halve(): Long = this / 2

val Boolean.int: Int
  get() = if (this) 1 else 0

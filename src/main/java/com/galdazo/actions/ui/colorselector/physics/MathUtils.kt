package com.galdazo.actions.ui.colorselector.physics

/**
 * Negates a float.
 */
inline fun Float.negate(): Float = -this

/**
 * Multiplies two floats.
 */
inline fun Float.multiply(other: Float): Float = this * other

/**
 * Subtracts this float from an int.
 */
inline fun Float.subtractFromInt(value: Int): Float = value - this

/**
 * Converts a boolean to a ±1 sign multiplier.
 */
inline fun Boolean.toSign(): Int = if (this) 1 else -1

/**
 * Range from [start] up to, but not including, this value.
 */
inline fun Int.rangeFrom(start: Int): IntRange = start until this

/**
 * Divides two floats.
 */
inline fun Float.divide(other: Float): Float = this / other

@JvmName("divideValues")
inline fun divide(value: Float, other: Float): Float = value.divide(other)

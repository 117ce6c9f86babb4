/*
 * Enumerates two repeat modes, each tied to a fixed Long code.
 */
package com.galdazo.actions.model

enum class RepeatMode(val value: Long) {
    OnCompletion(0L),
    ByTime(1L)
}

/*
 * Stores a three-way email consent answer as a nullable Boolean, with a readable label.
 */
package com.galdazo.actions.membership

enum class ConsentState(val value: Boolean?, private val label: String) {
    Granted(true, "Granted"),
    Denied(false, "Denied"),
    Unknown(null, "Unknown");

    override fun toString(): String {
        return label
    }
}

/*
 * Pairs a model's before and after states with a patch map keyed by String.
 */
package com.galdazo.actions.model

data class Modification<out T : Model>(
    val original: T,
    val updated: T,
    val patch: Map<String, Any?>
)

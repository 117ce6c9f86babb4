/*
 * Requires every stored model to be Serializable, expose identifier and owner strings, and return
 * copies with either replaced.
 */
package com.galdazo.actions.model

import java.io.Serializable

interface Model: Serializable {
    val identifier: String
    val owner: String

    fun copyToIdentifier(identifier: String): Model
    fun copyToOwner(owner: String): Model

    companion object
}

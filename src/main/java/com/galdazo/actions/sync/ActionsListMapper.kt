/*
 * Reads an ActionsList from a database snapshot and returns null when the snapshot holds no value.
 */
package com.galdazo.actions.sync

import com.google.firebase.database.DataSnapshot
import com.galdazo.actions.model.ActionsList
import io.reactivex.functions.Function

internal object ActionsListMapper : Function<DataSnapshot, ActionsList?> {

    // a list stored without identifier takes the snapshot's key
    override fun apply(snapshot: DataSnapshot): ActionsList? = snapshot.getValue(ActionsList::class.java).let { actionsList ->
        if (actionsList != null) {
            val key = snapshot.key
            when {
                // isBlank also treats a whitespace-only identifier as missing. A snapshot without
                // a key keeps the list unchanged.
                actionsList.identifier.isBlank() && key != null -> actionsList.copyToIdentifier(key)
                else -> actionsList
            } as ActionsList
        } else {
            actionsList
        }
    }
}

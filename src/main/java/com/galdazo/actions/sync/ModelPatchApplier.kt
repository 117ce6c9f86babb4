/*
 * Turns a set of models into a Patch and writes it to the Firebase Realtime Database as one
 * multi-path update. The update lands under the child named by patchCollection for that patch.
 * Whole models go under their identifier, removals as null, and changed properties under
 * "identifier/property".
 */
package com.galdazo.actions.sync

import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.minusById
import io.reactivex.functions.Consumer

internal class ModelPatchApplier(private val database: DatabaseReference) : Consumer<Set<Model>> {

    /**
     * The before-set is empty, so the patch is built from the given models alone.
     */
    override fun accept(models: Set<Model>) {
        applyPatch(Patch(
                additions = minusById(models, emptySet()),
                removals = minusById(emptySet(), models),
                modifications = ModificationsSupplier(emptySet(), models)()
        ))
    }

    /**
     * Example: a modification of the model with id a1 whose title changed yields the key
     * "a1/title" with the new value, next to any whole-model keys such as "b2".
     */
    private fun applyPatch(patch: Patch<Model>) {
        // additions are written whole, removals set to null, modifications per changed property
        val updates =
                patch.additions.map { it.identifier to it } +
                        patch.removals.map { it.identifier to null } +
                        patch.modifications.flatMap { modification ->
                            modification.patch.entries.map { (property, value) -> "${modification.updated.identifier}/$property" to value }
                        }
        // On duplicate keys toMap keeps the last entry, so modifications override removals, which
        // override additions.
        with(updates.toMap()) {
            // An empty update map causes no write and no log.
            if (!isEmpty()) {
                Log.i("DATABASE", "applyPatch: " + this)
                // All keys go in one updateChildren call, which Firebase applies as a single
                // update.
                database.child(patchCollection(patch))
                        .updateChildren(this)
            }
        }
    }

}

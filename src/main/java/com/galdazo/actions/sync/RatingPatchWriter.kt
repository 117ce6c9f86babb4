/*
 * Diffs an incoming User against a bare record that holds only its identifier and owner. It then
 * writes the properties that differ to the Firebase Realtime Database in a single updateChildren
 * call. RatingChanges does the reflective comparison, and accept wraps the result in a Patch and
 * turns that into a path-to-value map. UserInfoSync.updateRatingStatus calls this object from
 * doOnNext, so a thrown exception becomes a stream error that RatingErrorHandler handles.
 */
package com.galdazo.actions.sync

import android.util.Log
import com.google.firebase.database.Exclude
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.User
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import io.reactivex.functions.Consumer
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

internal object RatingPatchWriter : Consumer<User> {
        override fun accept(userWithAttributes: User) {
            // Identifier and owner are copied, so they always match, and only the remaining fields
            // can differ from this baseline.
            val user = User(userWithAttributes.identifierUntyped, userWithAttributes.ownerUntyped)
            val db = DataStreams.database
            val diff = RatingChanges(setOf(user), setOf(userWithAttributes))()
            val patch = Patch(
                    additions = setOf(userWithAttributes) minusById setOf(user),
                    removals = setOf(user) minusById setOf(userWithAttributes),
                    modifications = diff)
            // Additions map to the whole record and removals to null, which updateChildren treats
            // as deleting that path. Each changed property maps to identifier/propertyName(); for
            // a rating of true on id u1 that is one entry under u1/ holding true.
            val modifications = listOf(
                    patch.additions.map { addition ->
                        Pair(addition.identifier, addition) },
                    patch.removals.map { removal ->
                        Pair(removal.identifier, null) },
                    patch.modifications.flatMap { modification ->
                        modification.patch.entries.map { entry ->
                            Pair(modification.updated.identifier + "/" + entry.key, entry.value) }
                    }).flatten().toMap()
            // An unchanged record yields an empty map, and then no database call is made.
            if (modifications.isNotEmpty()) {
                Log.i("DATABASE", "applyPatch: $modifications")
                db
                        .child(patchCollection(patch))
                        .updateChildren(modifications)
            }
        }

        private class RatingChanges(
                private val first: Set<User>,
                private val second: Set<User>
        ) {
            /**
             * Only users present on both sides and not equal to their counterpart are compared,
             * which with one user per side gives zero or one Modification. Zip pairs them by their
             * sorted id order.
             */
            operator fun invoke(): Set<Modification<User>> =
                    (first.intersectById(second) - second).sortedById()
                            .zip((second.intersectById(first) - first).sortedById())
                            .map { (oldUserInfo, updatedUserInfo) ->
                                Modification(oldUserInfo, updatedUserInfo,
                                        User::class.memberProperties
                                                // Skip properties carrying Exclude on the field or on the getter
                                                .filter { field ->
                                                    (field.javaField?.annotations?.firstOrNull { it is Exclude }
                                                            ?: run {
                                                                field.getter.annotations.firstOrNull { it is Exclude }
                                                            }) == null
                                                }
                                                .filter { field -> field.get(oldUserInfo) != field.get(updatedUserInfo) }
                                                .map { changedField -> Pair(changedField.propertyName(), changedField.get(updatedUserInfo)) }
                                                .toMap())
                            }.toSet()
        }
    }

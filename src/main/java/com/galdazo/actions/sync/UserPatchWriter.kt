/*
 * Writes a device profile User to the Firebase Realtime Database by diffing it against a bare copy
 * that keeps only the identifier and owner. ChangedUserFields compares the two by reflection, and
 * accept packs the result into a Patch and flattens it into identifier/property paths. A single
 * updateChildren call then applies them. UserInfoSync.syncUserInfo runs this object through
 * doOnNext for each emitted profile, so a thrown exception ends that stream after
 * UserInfoErrorHandler logs it.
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

internal object UserPatchWriter : Consumer<User> {
        override fun accept(userWithAttributes: User) {
            // Copying identifier and owner means those two never count as changed; only the
            // profile fields can.
            val user = User(userWithAttributes.identifierUntyped, userWithAttributes.ownerUntyped)
            val db = DataStreams.database
            val diff = ChangedUserFields(setOf(user), setOf(userWithAttributes))()
            val patch = Patch(
                    additions = setOf(userWithAttributes) minusById setOf(user),
                    removals = setOf(user) minusById setOf(userWithAttributes),
                    modifications = diff)
            // For id u1 with country DE, the map gains u1/ plus the propertyName() of that field,
            // mapped to DE. A null value, as produced for removals, deletes its path in
            // updateChildren.
            val modifications = listOf(
                    patch.additions.map { addition ->
                        Pair(addition.identifier, addition) },
                    patch.removals.map { removal ->
                        Pair(removal.identifier, null) },
                    patch.modifications.flatMap { modification ->
                        modification.patch.entries.map { entry ->
                            Pair(modification.updated.identifier + "/" + entry.key, entry.value) }
                    }).flatten().toMap()
            // Skipping the empty map avoids a database call when the profile adds nothing beyond
            // identifier and owner.
            if (modifications.isNotEmpty()) {
                Log.i("DATABASE", "applyPatch: $modifications")
                db
                        .child(patchCollection(patch))
                        .updateChildren(modifications)
            }
        }

        private class ChangedUserFields(
                private val first: Set<User>,
                private val second: Set<User>
        ) {
            /**
             * Zip pairs by position, so sortedById on both sides keeps each old record next to the
             * updated record with the same id.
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

/*
 * Writes the attributes set on an incoming User to the Firebase Realtime Database as one
 * multi-path update. accept compares the record with a bare copy that holds only its identifier
 * and owner. EmailConsentChanges reflects over User's properties to find the ones that differ, and
 * accept flattens the resulting Patch into a map of paths to values.
 * UserInfoSync.updateEmailConsent runs this object as a doOnNext consumer, so an exception thrown
 * here becomes a stream error that EmailConsentErrorHandler logs.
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

internal object EmailConsentPatchWriter : Consumer<User> {
        override fun accept(userWithAttributes: User) {
            // The bare copy is the comparison baseline: any property the incoming record sets
            // beyond identifier and owner shows up as a change.
            val user = User(userWithAttributes.identifierUntyped, userWithAttributes.ownerUntyped)
            val db = DataStreams.database
            // Each set holds one user, and both users share one identifier, so the diff holds at
            // most one Modification and is empty when the two records are equal.
            val diff = EmailConsentChanges(setOf(user), setOf(userWithAttributes))()
            val patch = Patch(
                    additions = setOf(userWithAttributes) minusById setOf(user),
                    removals = setOf(user) minusById setOf(userWithAttributes),
                    modifications = diff)
            // Each changed property becomes an identifier/propertyName() path. For example, id u1
            // with a consent of true and a date of 123 gives two entries under u1/, holding true
            // and 123.
            val modifications = listOf(
                    patch.additions.map { addition ->
                        Pair(addition.identifier, addition) },
                            patch.removals.map { removal ->
                                Pair(removal.identifier, null) },
                            patch.modifications.flatMap { modification ->
                                modification.patch.entries.map { entry ->
                                    Pair(modification.updated.identifier + "/" + entry.key, entry.value) }
                            }).flatten().toMap()
            // Nothing is written when the incoming record carries no values beyond identifier and
            // owner.
            if (modifications.isNotEmpty()) {
                Log.i("DATABASE", "applyPatch: $modifications")
                db
                        .child(patchCollection(patch))
                        .updateChildren(modifications)
            }
        }

        private class EmailConsentChanges(
                private val first: Set<User>,
                private val second: Set<User>
        ) {
            /**
             * Subtracting second drops users equal to their counterpart, and sorting both sides by
             * id lets zip pair each old record with its updated one.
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

package com.galdazo.actions.sync

import android.util.Log
import com.facebook.login.m
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.k
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.ActionsList
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import java.util.concurrent.TimeUnit
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

internal object DataStreams {
    object AnonymousSignInLogger : f.b.z.f_2<String> {
        override fun a(t: String) {
            Log.i("AUTH", "signInAnonymously: signed in $t")
        }
    }

    object EmailSignInLogger : f.b.z.f_2<String> {
        override fun a(t: String) {
            Log.i("AUTH", "signInWithEmailAndPassword: signed in $t")
        }
    }

    object EmailSignInErrorLogger : f.b.z.f_2<Throwable> {
        override fun a(t: Throwable) {
            Log.w("AUTH", "signInWithEmailAndPassword: error signing in $t")
        }
    }

    object CredentialSignInLogger : f.b.z.f_2<String> {
        override fun a(t: String) {
            Log.i("AUTH", "signinWithCredential: signed in $t")
        }
    }

    object CredentialSignInErrorLogger : f.b.z.f_2<Throwable> {
        override fun a(t: Throwable) {
            Log.w("AUTH", "signinWithCredential: error signing in $t")
        }
    }

    class ApplyPatch(
            val ref: com.google.firebase.database.f_2
    ) : f.b.z.f_2<Set<Rep>> {
        override fun a(t: Set<Rep>) {
            val old = emptySet<Rep>()
            // Pairs the entries present on both sides and records every
            // non-excluded property whose value differs
            val modifications = run {
                val changedOld = old.intersectById(t) - t
                val changedNew = t.intersectById(old) - old
                // Both sides hold the same identifiers after intersectById, so sorting each by
                // identifier lines up the old and new versions of one entry for zip. Subtracting
                // the other side first keeps only the entries whose value differs.
                changedOld.sortedById().zip(changedNew.sortedById()).map { (before, after) ->
                    val changed = Rep::class.memberProperties
                            .filter { property ->
                                val exclude = property.javaField?.annotations
                                        ?.firstOrNull { it is com.google.firebase.database.e_2 } as? com.google.firebase.database.e_2
                                        ?: property.getter.annotations
                                                .firstOrNull { it is com.google.firebase.database.e_2 } as? com.google.firebase.database.e_2
                                // A property is compared only when neither its backing field nor
                                // its getter carries the e_2 annotation. The field is checked
                                // first, and the getter only when the field has none.
                                exclude == null
                            }
                            .filter { it.get(before) != it.get(after) }
                    // Only differing properties appear, keyed by propertyName() and holding the
                    // new value. An entry that differs only in excluded properties yields an empty
                    // map.
                    val changes = changed
                            .map { Pair(it.propertyName(), it.get(after)) }
                            .toMap()
                    Modification(before, after, changes)
                }.toSet()
            }
            val patch = Patch(t.minusById(old), old.minusById(t), modifications)
            val additions = patch.additions
                    .map { Pair(it.identifier, it) }
            // Removed entries are keyed by identifier with a null value.
            val removals = patch.removals
                    .map { Pair(it.identifier, null) }
            val modificationUpdates = patch.modifications
                    .flatMap { modification ->
                        val modPatch = modification.patch
                        modPatch.entries.map { entry ->
                            Pair("${modification.updated.identifier}/${entry.key}", entry.value)
                        }
                    }
            // toMap keeps the last value for a repeated key. Modification keys always contain a
            // "/" and never equal a bare identifier.
            val updates = listOf(additions, removals, modificationUpdates)
                    .flatten()
                    .toMap()
            // Nothing is written or logged when there are no additions, removals or changed
            // properties.
            if (updates.isNotEmpty()) {
                Log.i("DATABASE", "applyPatch: $updates")
                ref.a(patchCollection(patch)).a(updates)
            }
        }
    }

    object UidExtractor : f.b.z.i_2<k, String> {
        override fun a(t: k): String {
            return t.w()
        }
    }

    object CredentialUidExtractor : f.b.z.i_2<k, String> {
        override fun a(t: k): String {
            return t.w()
        }
    }

    object SignOutAction : f.b.z.a {
        override fun run() {
            auth.d()
        }
    }

    object OptionalUidMapper : f.b.z.i_2<Optional<k>, String?> {
        override fun a(t: Optional<k>): String? {
            // Yields null when no user is present. OptionalUidWrapper wraps the same value in an
            // Optional instead.
            return t.value?.w()
        }
    }

    object OptionalUidWrapper : f.b.z.i_2<Optional<k>, Optional<String>> {
        override fun a(t: Optional<k>): Optional<String> {
            return Optional(t.value?.w())
        }
    }

    object UserStateMapper : f.b.z.i_2<FirebaseAuth, Optional<k>> {
        override fun a(t: FirebaseAuth): Optional<k> {
            return Optional(t.b())
        }
    }

    object LogChangedLogger : f.b.z.f_2<Optional<k>> {
        override fun a(t: Optional<k>) {
            Log.i("AUTH", "Changed: ${t.value?.w()}")
        }
    }

    object DistinctLogger : f.b.z.f_2<Optional<k>> {
        override fun a(t: Optional<k>) {
            Log.i("AUTH", "Distinct: ${t.value?.w()}")
        }
    }

    object IdentityListMapper : f.b.z.i_2<List<Action>, List<Action>> {
        override fun a(t: List<Action>): List<Action> {
            return t
        }
    }

    class OwnedRemsSetMapper(
            private val set: Set<Model>
    ) : f.b.z.i_2<String, Set<Rem>> {
        override fun a(t: String): Set<Rem> {
            // Models whose owner copy is not a Rem are dropped, and equal copies collapse into one
            // set element.
            return set
                    .asSequence()
                    .mapNotNull { it.copyToOwner(t) as? Rem }
                    .toSet()
        }
    }

    class OwnedRepsSetMapper(
            private val set: Set<Model>
    ) : f.b.z.i_2<String, Set<Rep>> {
        override fun a(t: String): Set<Rep> {
            // Models whose owner copy is not a Rep are dropped, and equal copies collapse into one
            // set element.
            return set
                    .asSequence()
                    .mapNotNull { it.copyToOwner(t) as? Rep }
                    .toSet()
        }
    }

    object FacebookLogOutAction : f.b.z.a {
        override fun run() {
            m.b().a()
        }
    }

    object RetryAfterThreeSeconds : f.b.z.i_2<f.b.f_2<Throwable>, i.d.b_2<*>> {
        override fun a(t: f.b.f_2<Throwable>): f.b.f_2<Throwable> {
            return t.a(3L, TimeUnit.SECONDS)
        }
    }

    object RepsMapper : f.b.z.i_2<com.google.firebase.database.a, Map<String, Rep>> {
        override fun a(t: com.google.firebase.database.a): Map<String, Rep> {
            // Children that do not convert to Rep are skipped. The identifier is replaced with
            // snapshot.b(), which throws if null. A repeated identifier keeps the last child.
            return t.a().mapNotNull { snapshot ->
                snapshot
                        .a(Rep::class.java)
                        ?.copyToIdentifier(snapshot.b()!!)
                        ?.let { it as? Rep }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

    object ActionsListMapper : f.b.z.i_2<com.google.firebase.database.a, Map<String, ActionsList>> {
        override fun a(t: com.google.firebase.database.a): Map<String, ActionsList> {
            // Same rules as RepsMapper, for ActionsList children.
            return t.a().mapNotNull { snapshot ->
                snapshot
                        .a(ActionsList::class.java)
                        ?.copyToIdentifier(snapshot.b()!!)
                        ?.let { it as? ActionsList }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

    object ActionsMapper : f.b.z.i_2<com.google.firebase.database.a, Map<String, Action>> {
        override fun a(t: com.google.firebase.database.a): Map<String, Action> {
            // Same rules as RepsMapper, for Action children.
            return t.a().mapNotNull { snapshot ->
                snapshot
                        .a(Action::class.java)
                        ?.copyToIdentifier(snapshot.b()!!)
                        ?.let { it as? Action }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

    object RemsMapper : f.b.z.i_2<com.google.firebase.database.a, Map<String, Rem>> {
        override fun a(t: com.google.firebase.database.a): Map<String, Rem> {
            // Same rules as RepsMapper, for Rem children.
            return t.a().mapNotNull { snapshot ->
                snapshot
                        .a(Rem::class.java)
                        ?.copyToIdentifier(snapshot.b()!!)
                        ?.let { it as? Rem }
                        ?.let { Pair(it.identifier, it) }
            }.toMap()
        }
    }

}

/*
 * Builds a delayed database write that records how one action changed. create waits nextChangeAt
 * milliseconds, then subscribes to a PatchApplier. The PatchApplier diffs before against after by
 * identifier into additions, removals and per-property modifications. It then flattens that diff
 * into a path-to-value map and sends it with updateChildren under the reference named by
 * patchCollection(patch).
 */
package com.galdazo.actions.ui.main

import android.util.Log
import com.google.firebase.database.Exclude
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.sync.database
import com.galdazo.actions.sync.patchCollection
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.CompletableSource
import java.util.concurrent.TimeUnit
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

object PatchFactory {
    fun create(before: Action, after: Action, nextChangeAt: Long) =
        Completable.timer(nextChangeAt, TimeUnit.MILLISECONDS).andThen(PatchApplier(before, after))

    class PatchApplier(
        private val before: Action,
        private val after: Action) : CompletableSource {

        override fun subscribe(e: CompletableObserver) {
            val database = database()
            val actionsBeforeChange = setOf(before)
            val actionsAfterChange = setOf(after)
            // If the identifiers differ, after becomes an addition and before becomes a removal.
            // If they match, intersectById minus the other set drops the pair when the two are
            // equal, so a modification appears only when the identifiers match but the actions
            // differ. For example, the same identifier with a changed title gives one modification
            // and no additions or removals.
            val patch = Patch(
                additions = actionsAfterChange.minusById(actionsBeforeChange),
                removals = actionsBeforeChange.minusById(actionsAfterChange),
                modifications = actionsBeforeChange.intersectById(actionsAfterChange)
                    .minus(actionsAfterChange)
                    .sortedById()
                    .zip(actionsAfterChange.intersectById(actionsBeforeChange).minus(actionsBeforeChange).sortedById())
                    .map { (original, updated) ->
                        // Only properties without an Exclude annotation on their field or getter take part in the diff
                        val properties: Collection<KProperty1<Action, Any?>> =
                            Action::class.memberProperties.filter {
                                // javaField is null for properties without a backing field, so the
                                // getter's annotations are checked as a fallback.
                                val excluded = it.javaField?.annotations?.firstOrNull { annotation -> annotation is Exclude } as? Exclude
                                    ?: it.getter.annotations.firstOrNull { annotation -> annotation is Exclude } as? Exclude
                                excluded == null
                            }
                        // The patch keeps only the properties whose values differ, keyed by
                        // propertyName, with the value taken from updated.
                        Modification(
                            original = original,
                            updated = updated,
                            patch = properties.filter { it(original) != it(updated) }
                                .associate { property -> property.propertyName to property(updated) }
                        )
                    }
                    .toSet()
            )
            // Additions map identifier to the whole action. Removals map identifier to null, which
            // updateChildren treats as a delete. Modifications map "identifier/propertyName" to
            // the new value. If toMap meets a duplicate key, the later entry wins.
            listOf(
                patch.additions.map { it.identifier to it },
                patch.removals.map { it.identifier to null },
                patch.modifications.map {
                    it.patch.map { (key, value) ->
                        "${it.updated.identifier}/$key" to value
                    }
                }.flatten()
            ).flatten()
                .toMap()
                .also { map ->
                    if (map.isNotEmpty()) {
                        // When before equals after, the map is empty and nothing is logged or
                        // written.
                        Log.i("DATABASE", "applyPatch: $map")
                        database.getReference(patchCollection(patch))
                            .updateChildren(map)
                    }
                }
        }
    }
}

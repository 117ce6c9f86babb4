package com.galdazo.actions.ui.main

import android.util.Log
import com.google.firebase.database.Exclude as e_2
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.sync.database
import com.galdazo.actions.sync.patchCollection
import io.reactivex.Completable as b_2
import io.reactivex.CompletableObserver as c_2
import io.reactivex.CompletableSource as d_2
import java.util.concurrent.TimeUnit
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

object PatchFactory {
    fun create(before: Action, after: Action, nextChangeAt: Long) =
        b_2.timer(nextChangeAt, TimeUnit.MILLISECONDS).andThen(PatchApplier(before, after))

    class PatchApplier(
        private val before: Action,
        private val after: Action) : d_2 {

        override fun subscribe(e: c_2) {
            val database = database()
            // With one action per side: matching identifiers give one modification, differing
            // identifiers give an addition plus a removal.
            val actionsBeforeChange = setOf(before)
            val actionsAfterChange = setOf(after)
            val patch = Patch(
                additions = actionsAfterChange.minusById(actionsBeforeChange),
                removals = actionsBeforeChange.minusById(actionsAfterChange),
                modifications = actionsBeforeChange.intersectById(actionsAfterChange)
                    .minus(actionsAfterChange)
                    .sortedById()
                    .zip(actionsAfterChange.intersectById(actionsBeforeChange).minus(actionsBeforeChange).sortedById())
                    .map { (model1, model2) ->
                        model1 as Action
                        model2 as Action
                        // Only properties without an e_2 annotation on their field or getter take part in the diff
                        val properties: Collection<KProperty1<Action, Any?>> =
                            Action::class.memberProperties.filter {
                                val excluded = it.javaField?.annotations?.firstOrNull { annotation -> annotation is e_2 } as? e_2
                                    ?: it.getter.annotations.firstOrNull { annotation -> annotation is e_2 } as? e_2
                                excluded == null
                            }
                        // The patch keeps only properties whose values differ, mapped to the new
                        // value.
                        Modification(
                            original = model1,
                            updated = model2,
                            patch = properties.filter { it(model1) != it(model2) }
                                .associate { property -> property.propertyName to property(model2) }
                        )
                    }
                    .toSet()
            )
            // Additions key by identifier, removals write null and changed fields key by
            // "identifier/propertyName".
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
                        Log.i("DATABASE", "applyPatch: $map")
                        database.getReference(patchCollection(patch))
                            .updateChildren(map)
                    }
                }
        }
    }
}

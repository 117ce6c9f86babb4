/*
 * Finds which actions changed between two sets of models. It pairs models from before and after by
 * position once both are sorted by id. For each pair it checks Action's properties and builds one
 * Modification, recording the after value of every compared property that differs.
 */
package com.galdazo.actions.sync

import com.google.firebase.database.Exclude
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

internal class ActionModificationsSupplier(private val before: Set<Model>, val after: Set<Model>) : () -> Set<Modification<Action>> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Set<Modification<Action>> {
        // minus drops any model equal to one in the other set. zip pairs the two sorted lists
        // index by index and stops at the shorter one. The reflective get below expects each
        // paired model to be an Action.
        return intersectById(before, after).minus(after).sortedById()
                .zip(
                        intersectById(after, before).minus(before).sortedById()
                ).map { (modelBefore, modelAfter) ->
            Modification(
                    modelBefore,
                    modelAfter,
                    (Action::class.memberProperties as Collection<KProperty1<Model, *>>)
                            // properties marked @Exclude on the field or on the getter are not compared
                            .filter {
                                // javaField is null for a property without a backing field, and
                                // such a property then counts as not excluded.
                                val fieldAnnotation = it.javaField?.annotations?.any { it is Exclude } ?: false
                                val methodAnnotation = it.getter.annotations.any { it is Exclude }
                                !fieldAnnotation && !methodAnnotation
                            }
                            .filter { it.get(modelBefore) != it.get(modelAfter) }
                            .map { it.propertyName() to it.get(modelAfter) }
                            .toMap()
            )
        }.toSet() as Set<Modification<Action>>
    }

}

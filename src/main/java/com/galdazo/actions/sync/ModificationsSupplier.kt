/*
 * Finds which reminders changed between two sets of models. It pairs sorted models and compares
 * Rem's reflected properties, so each Modification maps the names of differing properties to their
 * new values.
 */
package com.galdazo.actions.sync

import com.google.firebase.database.Exclude
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

internal class ModificationsSupplier(private val before: Set<Model>, val after: Set<Model>) : () -> Set<Modification<Model>> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Set<Modification<Model>> {
        // Both sides keep only models not equal to any model on the other side, then are sorted by
        // id and zipped by index. The extra elements of a longer list are dropped, and each paired
        // model must be a Rem for the reflective get.
        return intersectById(before, after).minus(after).sortedById()
                .zip(
                        intersectById(after, before).minus(before).sortedById()
                ).map { (modelBefore, modelAfter) ->
            Modification(
                    modelBefore,
                    modelAfter,
                    (Rem::class.memberProperties as Collection<KProperty1<Model, *>>)
                            // properties marked @Exclude on the field or on the getter are not compared
                            .filter {
                                val fieldAnnotation = it.javaField?.annotations?.any { it is Exclude } ?: false
                                val methodAnnotation = it.getter.annotations.any { it is Exclude }
                                // A property is compared only if Exclude appears on neither its
                                // field nor its getter. For example, two models differing in one
                                // property yield a one-entry map that holds the after value.
                                !fieldAnnotation && !methodAnnotation
                            }
                            .filter { it.get(modelBefore) != it.get(modelAfter) }
                            .map { it.propertyName() to it.get(modelAfter) }
                            .toMap()
            )
        }.toSet()
    }

}

/*
 * Compares model objects, or sets of models, by reflection and reports changed property values
 * under their database names. Set diffs split elements by identifier into those only in b, only in
 * a, and in both. Shared elements that differ are paired by identifier and compared property by
 * property. Properties marked Exclude on the field or getter are skipped, and PropertyName
 * overrides the Kotlin name.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

inline infix fun <reified T : Model> Set<T>.intersectById(elements: Set<T>): Set<T> {
    val identifiers = elements.map { it.identifier }
    return filter { identifiers.contains(it.identifier) }.toSet()
}

inline infix fun <reified T : Model> Set<T>.minusById(elements: Set<T>): Set<T> {
    val identifiers = elements.map { it.identifier }
    return filter { !identifiers.contains(it.identifier) }.toSet()
}

@JvmName("intersectByIdOf")
inline fun <reified T : Model> intersectById(set: Set<T>, elements: Set<T>): Set<T> = set.intersectById(elements)

@JvmName("minusByIdOf")
inline fun <reified T : Model> minusById(set: Set<T>, elements: Set<T>): Set<T> = set.minusById(elements)

/**
 * Maps each non-excluded property whose values differ to its value in b; equal objects give an
 * empty map.
 */
inline fun <reified T : Any> diff(a: T, b: T): Map<String, Any?> =
        T::class.memberProperties
                .filter { !it.hasAnnotation<Exclude>() }
                .filter { it.get(a) != it.get(b) }
                .associate { it.propertyName to it.get(b) }

inline fun <reified T : Model> diff(a: Set<T>, b: Set<T>) =
        Patch<T>(
                b.minusById(a), a.minusById(b), (a.intersectById(b) - b).sortedById().zip((b.intersectById(a) - a).sortedById()).map {
            (a, b) ->
            val changedProperties = T::class.memberProperties
                    .filter { !it.hasAnnotation<Exclude>() }
                    .filter { it.get(a) != it.get(b) }
            Modification(a, b, changedProperties.associate { it.propertyName to it.get(b) })
        }.toSet())

val KProperty1<*, *>.propertyName: String
    get() = annotation<PropertyName>()?.value ?: name

fun propertyName(property: KProperty1<*, *>): String = property.propertyName

@JvmName("propertyNameOf")
fun KProperty1<*, *>.propertyName(): String = propertyName

/**
 * The comparator treats equal identifiers as the same element, so such elements collapse to one.
 */
inline fun <reified T : Model> Set<T>.sortedById(): Set<T> =
        toSortedSet(Comparator<T> { o1, o2 ->
            compareValues(o1.identifier, o2.identifier)
        })

inline fun <reified A : Annotation> KProperty1<*, *>.annotation() =
        javaField?.annotations?.filterIsInstance(A::class.java)?.firstOrNull()
                ?: getter.annotations.filterIsInstance(A::class.java).firstOrNull()

inline fun <reified A : Annotation> KProperty1<*, *>.hasAnnotation() = annotation<A>() != null

/*
 * Returns a set's first element in iteration order; an empty set throws NoSuchElementException.
 */
package com.galdazo.actions.sync

import io.reactivex.functions.Function

object FirstElementSelector: Function<Set<Any>, Any> {
    override fun apply(s: Set<Any>) = s.first()
}

package com.galdazo.actions.sync

import io.reactivex.functions.BiFunction

// Ignores both combined values and always emits the given set
internal class ConstantSetCombiner(private val constant: Set<*>) : BiFunction<Any, Any, Any> {

    /**
     * Either argument that is not a Set throws ClassCastException.
     */
    override fun apply(t1: Any, t2: Any): Any {
        val next = t2 as Set<*>
        val previous = t1 as Set<*>
        return constant
    }
}

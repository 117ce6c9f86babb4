package com.galdazo.actions.actiondetails

import io.reactivex.functions.Consumer as f_2

/**
 * Forwards each value, null included, straight to the callback.
 */
internal class ConsumerAdapter2(private val callback: (Any?) -> Unit) : f_2<Any?> {
    override fun accept(t: Any?) = callback(t)
}

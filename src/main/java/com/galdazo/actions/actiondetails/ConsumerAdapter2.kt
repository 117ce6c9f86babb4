package com.galdazo.actions.actiondetails

import f.b.z.f_2

/**
 * Forwards each value, null included, straight to the callback.
 */
internal class ConsumerAdapter2(private val callback: (Any?) -> Unit) : f_2<Any?> {
    override fun a(t: Any?) = callback(t)
}

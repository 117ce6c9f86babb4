/*
 * Adapts a Kotlin lambda into an RxJava Consumer, so a stream can deliver each value to it.
 */
package com.galdazo.actions.actiondetails

import io.reactivex.functions.Consumer

/**
 * Forwards each value, null included, straight to the callback.
 */
internal class ConsumerAdapter(private val callback: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) = callback(t)
}

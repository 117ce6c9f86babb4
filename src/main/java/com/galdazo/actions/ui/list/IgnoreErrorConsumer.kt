/*
 * An RxJava error consumer that discards every Throwable it receives.
 */
package com.galdazo.actions.ui.list

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Ignore error.
    }
}

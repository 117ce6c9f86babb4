/*
 * An RxJava error consumer that drops each Throwable, doing nothing.
 */
package com.galdazo.actions.ui.list

import io.reactivex.functions.Consumer

internal object IgnoreErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // Ignore error.
    }
}

/*
 * Delays every error by three seconds and emits it unchanged, and its shape matches the handler
 * that Flowable.retryWhen expects.
 */
package com.galdazo.actions.sync

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

internal object RetryDelayer : Function<Flowable<Throwable>, Publisher<*>> {
    override fun apply(errors: Flowable<Throwable>): Flowable<Throwable> =
            errors.delay(3, TimeUnit.SECONDS)
}

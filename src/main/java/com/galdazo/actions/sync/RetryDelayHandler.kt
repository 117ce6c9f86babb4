/*
 * Shaped for retryWhen: each upstream error is logged, and resubscription follows three seconds
 * later, with no limit on attempts.
 */
package com.galdazo.actions.sync

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

object RetryDelayHandler : Function<Flowable<Throwable>, Publisher<*>> {
    override fun apply(t: Flowable<Throwable>) = t.doOnNext(RetryErrorLogger)
        .delay(3, TimeUnit.SECONDS)
}

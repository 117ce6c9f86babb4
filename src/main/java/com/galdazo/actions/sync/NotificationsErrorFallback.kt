/*
 * Turns a failed notifications query into a logged error plus a single empty list, so downstream
 * sees no notifications instead of an error.
 */
package com.galdazo.actions.sync

import android.util.Log
import com.galdazo.actions.model.Notification
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

object NotificationsErrorFallback : Function<Throwable, Publisher<out List<Notification>>> {
    override fun apply(e: Throwable) = Log.e("NOTIFICATIONS", "Failed to query notifications: $e")
        .let { Flowable.just<List<Notification>>(emptyList()) }
}

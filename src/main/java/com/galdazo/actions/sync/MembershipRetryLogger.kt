/*
 * Logs each received error as a warning that announces a retry, but does not retry itself.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

internal object MembershipRetryLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.w("MEMBERSHIP", "Error. Retrying... error-" + error.message)
    }
}

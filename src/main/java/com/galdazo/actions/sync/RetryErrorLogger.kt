/*
 * Logs each error under the "DATABASE" tag before the retry is scheduled.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

object RetryErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("DATABASE", "Error. Retrying... $t")
    }
}

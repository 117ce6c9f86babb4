/*
 * Logs an error's message as a warning under a fixed tag and never rethrows it.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

internal object AuthErrorLogger : Consumer<Throwable> {

    override fun accept(authError: Throwable) {
        Log.w("EMAIL COMMUNICATIONS", "Error-" + authError.message)
    }

}

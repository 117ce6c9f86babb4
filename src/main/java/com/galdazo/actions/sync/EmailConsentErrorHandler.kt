/*
 * Logs errors from the email consent update stream at Android error level, with a fixed message
 * prefix.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

internal object EmailConsentErrorHandler: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("User Info Update", "Error updating email consent: $t")
    }
}

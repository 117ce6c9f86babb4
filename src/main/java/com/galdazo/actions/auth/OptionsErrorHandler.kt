/*
 * Error consumer for the membership-options stream: it shows the throwable's message as a toast
 * and logs the error to Crashlytics.
 */
package com.galdazo.actions.auth

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.showToast
import io.reactivex.functions.Consumer

internal object OptionsErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        val context = getAppContext()
        showToast(context, t.message ?: "")
        // Logged at ERROR level under the MEMBERSHIP tag, with the throwable's toString appended.
        Crashlytics.log(Log.ERROR, "MEMBERSHIP", "Error listing membership options $t")
    }
}

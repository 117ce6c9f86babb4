/*
 * Error consumer for restoring purchases: it toasts the whole throwable, class name included, and
 * logs it to Crashlytics at ERROR level under MEMBERSHIP.
 */
package com.galdazo.actions.auth

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.showToast
import io.reactivex.functions.Consumer

internal object RestoreErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        showToast(getAppContext(), "Restoration error: $t")
        Crashlytics.log(Log.ERROR, "MEMBERSHIP", "Error restoring a subscription $t")
    }
}

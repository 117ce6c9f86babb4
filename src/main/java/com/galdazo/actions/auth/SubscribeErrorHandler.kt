/*
 * Error consumer for subscription purchases: it toasts the whole throwable after a "Subscription
 * error" prefix and logs it to Crashlytics at ERROR level.
 */
package com.galdazo.actions.auth

import android.util.Log
import com.crashlytics.android.Crashlytics
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.showToast
import io.reactivex.functions.Consumer

internal object SubscribeErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        showToast(getAppContext(), "Subscription error: $t")
        Crashlytics.log(Log.ERROR, "MEMBERSHIP", "Error purchasing a subscription $t")
    }

}

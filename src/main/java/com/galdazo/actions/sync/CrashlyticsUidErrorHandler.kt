/*
 * Logs any error from the user-id stream under the CRASHLYTICS UID tag.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

internal object CrashlyticsUidErrorHandler: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("CRASHLYTICS UID", "$t")
    }
}

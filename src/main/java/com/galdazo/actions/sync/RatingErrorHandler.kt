/*
 * Logs errors from the rating status update stream at Android error level.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

internal object RatingErrorHandler: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("User Info Update", "Error updated user rating status: $t")
    }
}

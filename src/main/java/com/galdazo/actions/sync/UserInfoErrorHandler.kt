/*
 * Logs errors from the user info sync stream under the USER INFO tag.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

internal object UserInfoErrorHandler: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Log.e("USER INFO", "$t")
    }
}

/*
 * Rx error consumer that writes each Throwable under the migration log tag.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

object MigrationFailureLogger: Consumer<Throwable> {
    override fun accept(e: Throwable) {
        Log.e(MIGRATION_TAG, e.toString())
    }
}

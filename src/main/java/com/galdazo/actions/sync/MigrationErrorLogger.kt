/*
 * Logs any Throwable an Rx stream reports under the migration tag.
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

object MigrationErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable?) {
        Log.e(MIGRATION_TAG, e.toString())
    }
}

package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer as f_2

object MigrationErrorLogger : f_2<Throwable> {
    /**
     * A null Throwable is accepted. Kotlin's toString() on null gives the text "null" instead of
     * throwing.
     */
    override fun accept(e: Throwable?) {
        Log.e(MIGRATION_TAG, e.toString())
    }
}

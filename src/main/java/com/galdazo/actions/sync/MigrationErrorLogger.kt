package com.galdazo.actions.sync

import android.util.Log
import f.b.z.f_2

object MigrationErrorLogger : f_2<Throwable> {
    /**
     * A null Throwable is accepted. Kotlin's toString() on null gives the text "null" instead of
     * throwing.
     */
    override fun a(e: Throwable?) {
        Log.e(MIGRATION_TAG, e.toString())
    }
}

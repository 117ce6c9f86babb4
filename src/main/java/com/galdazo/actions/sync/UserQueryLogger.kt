/*
 * Logs the user id about to be queried; an empty Optional logs the text "null".
 */
package com.galdazo.actions.sync

import android.util.Log
import io.reactivex.functions.Consumer

object UserQueryLogger : Consumer<Optional<String>> {
    override fun accept(u: Optional<String>) {
        Log.i("DATABASE", "Querying for user: ${u.value}")
    }
}

/*
 * Logs the id given at construction, then opens DataStreams.userStream for the emitted id using
 * database().
 */
package com.galdazo.actions.sync

import android.util.Log
import com.galdazo.actions.model.User
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class UserInfoQuery(private val userId: Optional<String>) : Function<Optional<String>, Flowable<User>> {

    override fun apply(authChanges: Optional<String>): Flowable<User> {
        Log.i("EMAIL COMMUNICATIONS", "Auth changed updating user info query. (uid: ${userId.value})")
        // Throws if the emitted Optional is empty. Inside a flatMap, that exception becomes an
        // error signal on the stream.
        return DataStreams.userStream(authChanges.value!!, database())
    }

}

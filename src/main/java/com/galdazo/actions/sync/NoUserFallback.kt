/*
 * Ignores the auth token it receives and returns DataStreams.authOnceAndStream(), so the token
 * never affects the stream.
 */
package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal object NoUserFallback : Function<String, Flowable<Optional<FirebaseUser>>> {

    override fun apply(authToken: String): Flowable<Optional<FirebaseUser>> = DataStreams.authOnceAndStream()

}

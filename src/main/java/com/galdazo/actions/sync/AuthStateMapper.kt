/*
 * Maps the current optional user to a stream of users, signing in anonymously first if there is no
 * user.
 */
package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal object AuthStateMapper : Function<Optional<out FirebaseUser>, Flowable<Optional<FirebaseUser>>> {

    override fun apply(user: Optional<out FirebaseUser>): Flowable<Optional<FirebaseUser>> {
        // without a signed-in user, fall back to the auth state changes
        return if (user.value == null) {
            // After sign-in, NoUserFallback ignores the token and switches to
            // DataStreams.authOnceAndStream.
            signInAnonymously().toFlowable().flatMap(NoUserFallback)
        } else {
            // Emits the existing user once, and never() keeps the stream open without completing.
            Flowable.never<Optional<FirebaseUser>>().startWith(user)
        }
    }

}

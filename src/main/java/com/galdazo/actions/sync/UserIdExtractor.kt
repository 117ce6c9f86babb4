/*
 * Maps a signed-in Firebase user to its uid string.
 */
package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import io.reactivex.functions.Function

object UserIdExtractor : Function<FirebaseUser, String> {
    override fun apply(user: FirebaseUser) = user.uid
}

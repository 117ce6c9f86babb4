package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import com.androidhuman.rxfirebase2.auth.RxFirebaseUser
import io.reactivex.Single
import io.reactivex.functions.Function

// Fetches the user's id token, forcing a refresh
internal object IdTokenMapper : Function<FirebaseUser, Single<String>> {

    /**
     * Passes true on every call; this mapper caches nothing.
     */
    override fun apply(user: FirebaseUser): Single<String> = RxFirebaseUser.getIdToken(user, true)
}

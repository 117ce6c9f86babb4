package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import com.androidhuman.rxfirebase2.auth.RxFirebaseUser as f_2
import io.reactivex.Single as t
import io.reactivex.functions.Function

// Fetches the user's id token, forcing a refresh
internal object IdTokenMapper : Function<FirebaseUser, t<String>> {

    /**
     * Passes true on every call; this mapper caches nothing.
     */
    override fun apply(user: FirebaseUser): t<String> = f_2.getIdToken(user, true)
}

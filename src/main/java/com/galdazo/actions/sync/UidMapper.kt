package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import io.reactivex.functions.Function

internal object UidMapper : Function<FirebaseUser, String> {

    /**
     * Maps a FirebaseUser to the string returned by its uid.
     */
    override fun apply(user: FirebaseUser): String = user.uid

}

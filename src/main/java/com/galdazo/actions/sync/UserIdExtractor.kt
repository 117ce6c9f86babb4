package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser as k
import io.reactivex.functions.Function

/**
 * The result must be non-null, because RxJava 2 rejects null mapped values.
 */
object UserIdExtractor : Function<k, String> {
    override fun apply(user: k) = user.uid
}

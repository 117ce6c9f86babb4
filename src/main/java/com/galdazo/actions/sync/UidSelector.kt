/*
 * Returns the uid of the user captured at construction and ignores its argument, throwing if that
 * user is absent.
 */
package com.galdazo.actions.sync

import com.google.firebase.auth.FirebaseUser
import io.reactivex.functions.Function

internal class UidSelector(private val user: Optional<out FirebaseUser>) : Function<Optional<out FirebaseUser>, String> {
    override fun apply(unused: Optional<out FirebaseUser>): String = user.value!!.uid
}

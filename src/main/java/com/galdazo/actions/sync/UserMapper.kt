/*
 * Deserializes a snapshot into a User and returns null when the snapshot holds no data.
 */
package com.galdazo.actions.sync

import com.google.firebase.database.DataSnapshot
import com.galdazo.actions.model.User
import io.reactivex.functions.Function

internal object UserMapper : Function<DataSnapshot, User?> {
    override fun apply(snapshot: DataSnapshot): User? = snapshot.getValue(User::class.java)
}

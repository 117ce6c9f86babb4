package com.galdazo.actions.sync

import com.androidhuman.rxfirebase2.firestore.model.Value
import com.google.firebase.firestore.DocumentSnapshot
import io.reactivex.functions.Function

internal object FirestoreDocumentMapper : Function<Value<DocumentSnapshot>, DocumentSnapshot?> {
    /**
     * May return null, so callers must handle an absent DocumentSnapshot.
     */
    override fun apply(result: Value<DocumentSnapshot>): DocumentSnapshot? = result.value()
}

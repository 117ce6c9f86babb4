package com.galdazo.actions.sync

import com.androidhuman.rxfirebase2.firestore.model.Value as e_2
import com.google.firebase.firestore.DocumentSnapshot as d_2
import io.reactivex.functions.Function

internal object FirestoreDocumentMapper : Function<e_2<d_2>, d_2?> {
    /**
     * May return null, so callers must handle an absent d_2.
     */
    override fun apply(result: e_2<d_2>): d_2? = result.value()
}

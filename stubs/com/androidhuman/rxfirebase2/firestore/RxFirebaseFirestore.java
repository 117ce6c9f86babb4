// Stand-in for com.androidhuman.rxfirebase2.firestore.RxFirebaseFirestore (RxFirebase, Rx wrapper of Cloud Firestore), not the real library.
package com.androidhuman.rxfirebase2.firestore;

import com.androidhuman.rxfirebase2.firestore.model.Value;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public final class RxFirebaseFirestore {
    /** The document now and after every change (on the main thread); disposing removes the listener. */
    public static Flowable<Value<DocumentSnapshot>> dataChanges(final DocumentReference ref, BackpressureStrategy strategy) {
        return Flowable.create(emitter -> {
            ListenerRegistration registration = ref.addSnapshotListener((value, error) -> {
                if (error != null) emitter.onError(error);
                else emitter.onNext(Value.of(value.exists() ? value : null));
            });
            emitter.setCancellable(registration::remove);
        }, strategy);
    }
}

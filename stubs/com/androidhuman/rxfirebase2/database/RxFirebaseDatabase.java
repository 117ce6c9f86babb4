// Stand-in for com.androidhuman.rxfirebase2.database.RxFirebaseDatabase (RxFirebase, Rx wrapper of the Realtime Database), not the real library.
package com.androidhuman.rxfirebase2.database;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public final class RxFirebaseDatabase {
    /** The current snapshot on subscribe, then one after each change; disposing removes the listener. */
    public static Flowable<DataSnapshot> dataChanges(final Query query, BackpressureStrategy strategy) {
        return Flowable.create(emitter -> {
            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    emitter.onNext(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(error.toException());
                }
            };
            emitter.setCancellable(() -> query.removeEventListener(listener));
            query.addValueEventListener(listener);
        }, strategy);
    }
}

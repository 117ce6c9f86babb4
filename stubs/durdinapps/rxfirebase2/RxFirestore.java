// Stand-in for RxFirestore (durdinapps.rxfirebase2, Rx wrapper of Cloud Firestore), not the real library.
package durdinapps.rxfirebase2;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class RxFirestore {
    public static Flowable<DocumentSnapshot> observeDocumentRef(final DocumentReference ref, BackpressureStrategy strategy) {
        return Flowable.create(emitter -> {
            ListenerRegistration registration = ref.addSnapshotListener((value, error) -> {
                if (error != null) emitter.onError(error);
                else emitter.onNext(value);
            });
            emitter.setCancellable(registration::remove);
        }, strategy);
    }
}

// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, in memory), not the real library.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.MainThread;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.put(path, new HashMap<>(data));
        // The task is already complete when it is returned. In Firestore, a set() task completes
        // only once the write reaches the backend.
        return Tasks.forResult(null);
    }

    /** Called on the main thread with the current document, then after every set() of it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Runnable fire = () -> listener.onEvent(snapshot(), null);
        firestore.listen(path, fire);
        MainThread.run(fire);
        return () -> firestore.unlisten(path, fire);
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(getId(), firestore.get(path));
    }
}

// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, in memory; no document exists until set), not the real library.
package com.google.firebase.firestore;

import com.google.firebase.MainThread;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();
    private final Map<String, List<Runnable>> listeners = new ConcurrentHashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    Map<String, Object> get(String path) {
        return documents.get(path);
    }

    void put(String path, Map<String, Object> data) {
        documents.put(path, data);
        for (Runnable listener : listeners.getOrDefault(path, new CopyOnWriteArrayList<>())) MainThread.run(listener);
    }

    void listen(String path, Runnable listener) {
        listeners.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(listener);
    }

    void unlisten(String path, Runnable listener) {
        listeners.getOrDefault(path, new CopyOnWriteArrayList<>()).remove(listener);
    }
}

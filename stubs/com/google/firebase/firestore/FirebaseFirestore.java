// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, in memory; memberships are unpaid trials), not the real library.
package com.google.firebase.firestore;

import com.google.firebase.MainThread;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Documents a test set(); a membership nobody set reads as the unpaid trial the service gives every user. */
public class FirebaseFirestore {
    private static final long TRIAL_SECONDS = 7 * 24 * 60 * 60;
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();
    private final Map<String, List<Runnable>> listeners = new ConcurrentHashMap<>();
    private final Map<String, Long> trialExpiry = new ConcurrentHashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    Map<String, Object> get(String path) {
        Map<String, Object> document = documents.get(path);
        // A missing document under memberships/ reads as a trial document, where Firestore would
        // report no document. Its expiry, in seconds, is the first read plus seven days, and it is
        // kept only in memory.
        if (document != null || !path.startsWith("memberships/")) return document;
        long now = System.currentTimeMillis() / 1000;
        long expiry = trialExpiry.computeIfAbsent(path, p -> now + TRIAL_SECONDS);
        Map<String, Object> trial = new HashMap<>();
        trial.put("type", "trial");
        trial.put("title", "Trial");
        trial.put("expiry", expiry);
        trial.put("expired", now > expiry);
        return trial;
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

// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, in memory), not the real library.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(MemoryTree.split(path));
    }

    /** Nothing to persist: the stand-in lives in memory. */
    public void setPersistenceEnabled(boolean isEnabled) {}
}

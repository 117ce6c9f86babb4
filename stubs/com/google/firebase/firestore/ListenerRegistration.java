// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore), not the real library.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}

// Stand-in for com.androidhuman.rxfirebase2.auth.RxFirebaseAuth (RxFirebase, Rx wrapper of Firebase Auth), not the real library.
package com.androidhuman.rxfirebase2.auth;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import java.util.List;

public final class RxFirebaseAuth {
    /** Emits the auth instance now and on every sign-in/out (on the main thread). */
    public static Observable<FirebaseAuth> authStateChanges(final FirebaseAuth firebaseAuth) {
        return Observable.create(emitter -> {
            FirebaseAuth.AuthStateListener listener = emitter::onNext;
            firebaseAuth.addAuthStateListener(listener);
            emitter.setCancellable(() -> firebaseAuth.removeAuthStateListener(listener));
        });
    }

    public static Single<FirebaseUser> signInAnonymously(FirebaseAuth firebaseAuth) {
        // These Singles read the Task at once, and an unfinished one fails with
        // IllegalStateException; RxFirebase instead waits for the Task to complete.
        return Single.fromCallable(() -> RxTasks.result(firebaseAuth.signInAnonymously()).getUser());
    }

    public static Single<FirebaseUser> signInWithEmailAndPassword(FirebaseAuth firebaseAuth, String email, String password) {
        return Single.fromCallable(() -> RxTasks.result(firebaseAuth.signInWithEmailAndPassword(email, password)).getUser());
    }

    public static Single<FirebaseUser> createUserWithEmailAndPassword(FirebaseAuth firebaseAuth, String email, String password) {
        return Single.fromCallable(() -> RxTasks.result(firebaseAuth.createUserWithEmailAndPassword(email, password)).getUser());
    }

    public static Single<FirebaseUser> signInWithCredential(FirebaseAuth firebaseAuth, AuthCredential credential) {
        return Single.fromCallable(() -> RxTasks.result(firebaseAuth.signInWithCredential(credential)).getUser());
    }

    /** The sign-in methods ("password", "google.com", ...); empty for an unknown email. */
    public static Maybe<List<String>> fetchSignInMethodsForEmail(FirebaseAuth firebaseAuth, String email) {
        return Maybe.fromCallable(() -> RxTasks.result(firebaseAuth.fetchSignInMethodsForEmail(email)).getSignInMethods());
    }

    /** Empty when nobody is signed in. */
    public static Maybe<FirebaseUser> getCurrentUser(FirebaseAuth firebaseAuth) {
        return Maybe.fromCallable(firebaseAuth::getCurrentUser);
    }

    public static Completable signOut(FirebaseAuth firebaseAuth) {
        return Completable.fromAction(firebaseAuth::signOut);
    }
}

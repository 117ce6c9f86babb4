// Stand-in for com.androidhuman.rxfirebase2.auth.RxFirebaseUser (RxFirebase, Rx wrapper of FirebaseUser), not the real library.
package com.androidhuman.rxfirebase2.auth;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import io.reactivex.Completable;
import io.reactivex.Single;

public final class RxFirebaseUser {
    public static Completable updateProfile(FirebaseUser firebaseUser, UserProfileChangeRequest request) {
        // Reads the Task at once and fails if it is unfinished, where RxFirebase waits for it.
        return Completable.fromAction(() -> RxTasks.result(firebaseUser.updateProfile(request)));
    }

    /** The token string itself. */
    public static Single<String> getIdToken(FirebaseUser firebaseUser, boolean forceRefresh) {
        return Single.fromCallable(() -> RxTasks.result(firebaseUser.getIdToken(forceRefresh)).getToken());
    }
}

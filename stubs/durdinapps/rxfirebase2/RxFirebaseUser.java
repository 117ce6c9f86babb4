// Stand-in for RxFirebaseUser (durdinapps.rxfirebase2, Rx wrapper of FirebaseUser), not the real library.
package durdinapps.rxfirebase2;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import io.reactivex.Completable;
import io.reactivex.Single;

public class RxFirebaseUser {
    public static Completable updateProfile(FirebaseUser firebaseUser, UserProfileChangeRequest request) {
        return Completable.fromAction(() -> RxTasks.result(firebaseUser.updateProfile(request)));
    }

    /** The token string itself. */
    public static Single<String> getIdToken(FirebaseUser firebaseUser, boolean forceRefresh) {
        return Single.fromCallable(() -> RxTasks.result(firebaseUser.getIdToken(forceRefresh)).getToken());
    }
}

// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, in-memory user), not the real library.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    final List<String> signInMethods = new ArrayList<>();
    private volatile String displayName;

    FirebaseUser(String uid, String email, String password, String signInMethod) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        if (signInMethod != null) signInMethods.add(signInMethod);
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return signInMethods.isEmpty();
    }

    public boolean isEmailVerified() {
        // Always false here, so no user is ever verified.
        return false;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Always "firebase", as in the real SDK. */
    public String getProviderId() {
        return "firebase";
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // This is not a signed JWT, so a server that verifies Firebase ID tokens rejects it.
        return Tasks.forResult(new GetTokenResult("stand-in-id-token." + uid));
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }
}

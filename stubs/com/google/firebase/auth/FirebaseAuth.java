// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, in-memory users), not the real library.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.MainThread;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tasks come back complete; auth-state listeners are called on the main thread on registration and on every sign-in/out. */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, FirebaseUser> usersByCredential = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        FirebaseUser user = currentUser != null && currentUser.isAnonymous() ? currentUser : new FirebaseUser(newUid(), null, null, null);
        return signedIn(user, null);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (usersByEmail.containsKey(email)) {
            // Errors here are plain FirebaseAuthException, while the SDK raises subclasses such as
            // FirebaseAuthUserCollisionException, so instanceof checks on those never match.
            return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        // No email format or password length check here, while Firebase Auth rejects malformed
        // emails and passwords under six characters.
        FirebaseUser user = new FirebaseUser(newUid(), email, password, "password");
        usersByEmail.put(email, user);
        return signedIn(user, null);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = usersByEmail.get(email);
        if (user == null || user.password == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signedIn(user, null);
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        FirebaseUser user = usersByEmail.get(email);
        final List<String> methods = user == null ? Collections.<String>emptyList() : new ArrayList<>(user.signInMethods);
        SignInMethodQueryResult result = () -> methods;
        return Tasks.forResult(result);
    }

    /** A Google/Facebook/Apple credential signs in the user it made before, or a new one. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // No token check: any token string signs in, while Firebase verifies it with the provider.
        String key = credential.getProvider() + ":" + credential.token;
        FirebaseUser user = usersByCredential.get(key);
        if (user == null) {
            user = new FirebaseUser(newUid(), null, null, credential.getSignInMethod());
            usersByCredential.put(key, user);
        }
        return signedIn(user, credential);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        Log.i("FirebaseAuth", "stand-in: password reset email for " + email);
        return Tasks.forResult(null);
    }

    /** The web sign-in cannot run here: it ends as if the user closed it. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return Tasks.forException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED",
                "The web operation was canceled by the user."));
    }

    private Task<AuthResult> signedIn(final FirebaseUser user, final AuthCredential credential) {
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }

            @Override
            public AuthCredential getCredential() {
                return credential;
            }
        });
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) notify(listener);
    }

    private void notify(final AuthStateListener listener) {
        MainThread.run(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}

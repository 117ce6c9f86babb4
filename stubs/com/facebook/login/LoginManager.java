// Stand-in for com.facebook.login.LoginManager (Facebook Login: every login ends cancelled), not the real library.
package com.facebook.login;

import androidx.fragment.app.Fragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.google.firebase.MainThread;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new ConcurrentHashMap<>();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /** No Facebook app or web login here: the registered callbacks hear onCancel(). */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        for (FacebookCallback<LoginResult> callback : callbacks.values()) MainThread.run(callback::onCancel);
    }

    /**
     * Does nothing here, while the SDK's logOut clears the current access token and profile.
     */
    public void logOut() {}
}

// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In), not the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private GoogleSignInAccount() {}

    public String getIdToken() {
        // Always null here, even when an ID token was requested.
        return null;
    }
}

// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth), not the real library.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();

    AuthCredential getCredential();
}

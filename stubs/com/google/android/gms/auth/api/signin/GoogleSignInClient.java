// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In), not the real library.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {}

    /** Starts nothing here: no activity answers it, and a result handed back reads as cancelled. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        // Signs nothing out here, while the SDK clears the stored account.
        return Tasks.forResult(null);
    }
}

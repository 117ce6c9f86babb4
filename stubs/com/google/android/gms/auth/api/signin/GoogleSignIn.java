// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In: every sign-in ends cancelled), not the real library.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Always fails as cancelled, whatever data holds; the SDK reads the sign-in result from
        // it.
        return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
    }
}

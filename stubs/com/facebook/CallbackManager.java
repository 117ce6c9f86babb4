// Stand-in for com.facebook.CallbackManager (Facebook SDK), not the real library.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Handles nothing and always returns false, unlike the SDK's manager, which passes
            // results to registered callbacks.
            return (requestCode, resultCode, data) -> false;
        }
    }
}

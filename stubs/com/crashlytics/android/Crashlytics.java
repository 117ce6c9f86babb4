// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics: forwards to Log), not the real library.
package com.crashlytics.android;

import android.util.Log;
import com.crashlytics.android.core.CrashlyticsCore;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg == null ? "null" : msg);
    }

    /**
     * This stub only logs; Crashlytics attaches the identifier to later crash reports.
     */
    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user " + identifier);
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

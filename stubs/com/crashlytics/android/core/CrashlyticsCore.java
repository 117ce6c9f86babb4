// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics), not the real library.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    public static class Builder {
        /**
         * The flag is ignored here; the real Builder turns off crash reporting when it is true.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

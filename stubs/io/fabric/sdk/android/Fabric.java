// Stand-in for io.fabric.sdk.android.Fabric (Fabric: logs only), not the real library.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        // The kits are only counted and logged, never initialized.
        Log.i("Fabric", "stand-in: " + kits.length + " kit(s)");
        return instance;
    }
}

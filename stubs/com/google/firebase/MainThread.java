// Stand-in helper (not in the real Firebase SDK): delivers listener callbacks on the main thread, as Firebase does.
package com.google.firebase;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;

/** Runs at once (queued behind a callback already running) on the main thread; posts to the main Looper from others. */
public final class MainThread {
    private static final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private static boolean draining;

    private MainThread() {}

    public static void run(final Runnable runnable) {
        Looper main = Looper.getMainLooper();
        if (Looper.myLooper() != main) {
            new Handler(main).post(() -> run(runnable));
            return;
        }
        queue.add(runnable);
        if (draining) return;
        draining = true;
        try {
            Runnable next;
            while ((next = queue.poll()) != null) next.run();
        } finally {
            draining = false;
        }
    }
}

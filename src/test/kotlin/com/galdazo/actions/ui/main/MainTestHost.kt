/*
 * Shared setup for the activity tests: it writes the application's shared prefs, launches
 * MainActivity through Robolectric and runs the paused main looper. The Firebase sign-in helpers
 * return only once MembershipSync reports the expected membership. Those answers come from other
 * threads and land on the main looper, so waitUntil alternates looper idles with real sleeps.
 */
package com.galdazo.actions.ui.main

import android.os.Looper
import com.galdazo.actions.sync.ThemePreferences
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Date
import java.util.concurrent.TimeUnit

/** Starts the real App (TestApp) and MainActivity the way a returning user meets them. */
object MainTestHost {
    val app get() = RuntimeEnvironment.getApplication()

    private val prefs get() = app.getSharedPreferences("com.galdazo.actions.PREFS_FILE", 0)

    /** Onboarding done and the sign-up nag just shown, unless a test wants them. */
    fun returningUser(nagShownAt: Date = Date()) {
        // commit writes synchronously, so the flag is stored before the activity launches and
        // reads it.
        prefs.edit().putBoolean("com.galdazo.actions.FRESH_DATA_FLAG", false).commit()
        ThemePreferences.setSignInNagDate(app, nagShownAt)
    }

    /**
     * setup drives the activity through create, start, resume and visible; idle then runs work
     * posted on the main looper.
     */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun idle(seconds: Long = 0) {
        // A positive value advances the looper clock so delayed posts fire; 0 runs only what is
        // already due.
        if (seconds > 0) shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
        else shadowOf(Looper.getMainLooper()).idle()
    }

    /** Streams that hop threads (membership, queries) answer on the main looper: idle until [condition]. */
    fun waitUntil(condition: () -> Boolean) {
        // Uses a five-second wall-clock limit, because the awaited work runs on other threads; the
        // 20 ms sleep gives them time.
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        // Checks once more, so a timeout fails with the message instead of returning quietly.
        assertTrue("condition not reached in time", condition())
    }

    fun signUp() {
        // nanoTime makes each address new, so repeated sign-ups in one process never reuse an
        // account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user${System.nanoTime()}@example.com", "secret12")
        waitUntil { MembershipSync.membership?.anonymous == false }
    }

    fun signInAnonymously() {
        // Signing out first makes any earlier signed-up user give way to a fresh anonymous one.
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInAnonymously()
        waitUntil { MembershipSync.membership?.anonymous == true }
    }
}

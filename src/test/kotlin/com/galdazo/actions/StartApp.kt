/*
 * Runs the app once under Robolectric as on a first start and reports what the user would see. The
 * test starts CloudFunctions, registers a calendar content provider under
 * CalendarContract.AUTHORITY and builds MainActivity. It then drives the main looper until
 * onboarding has left its initial page, prints each visible view with its id, bounds and text, and
 * saves a screenshot. The setup must come before the activity is built, because the activity
 * reaches both services as it starts. main runs the test class through JUnitCore outside any test
 * runner and turns the result into the process exit code.
 */
package com.galdazo.actions

import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import calendarprovider.CalendarProviderStandIn
import cloudfunctions.CloudFunctions
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.onboarding.OnBoardingFragment
import com.galdazo.actions.ui.onboarding.OnboardingStep
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The start command: launches App (TestApp) and MainActivity under Robolectric, as on a first start
 * (onboarding opens over home), prints the visible views with their ids and texts and writes
 * target/screenshots/start.png.
 * Run with `mvn -q test-compile exec:exec@start` (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // The outside services the app reaches: its cloud function and the device's calendar (stand-ins).
        CloudFunctions.start()
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first onboarding page comes after a delay in real time: run posted work until it shows (at most 10 s).
        val end = System.currentTimeMillis() + 10_000
        // Loops while any OnBoardingFragment still shows its INITIAL page, idling the main looper
        // and then sleeping 20 ms of real time in each round. After 10 s it stops waiting without
        // failing, and the screenshot then shows whatever page is there.
        while (activity.supportFragmentManager.fragments.any { it is OnBoardingFragment && it.currentPage == OnboardingStep.INITIAL } &&
                System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Posted work (Firebase task listeners, the first stream values, the page's transition) runs now.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        println("started ${activity.javaClass.name} in ${activity.application.javaClass.name}")
        dump(activity.window.decorView, 0)
        // The path comes from the screenshot system property when one is set, else from the
        // default under target.
        Screenshots.capture(activity, File(System.getProperty("screenshot", "target/screenshots/start.png")))
    }

    /**
     * Prints the view tree depth first, indenting two spaces per level. An invisible or gone view
     * is skipped together with all its children. A visible view with neither id nor text is not
     * printed, but its children still are, one level deeper.
     */
    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        // An id with no resource entry name falls back to eight hex digits, so id 16 prints as
        // 0x00000010. A view without an id gets an empty string and no # part.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("0x%08x".format(v.id)) else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        if (id.isNotEmpty() || text.isNotEmpty()) {
            println("  ".repeat(depth) + "${v.javaClass.simpleName} ${if (id.isEmpty()) "" else "#$id"} [${v.left},${v.top} ${v.width}x${v.height}]$text")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(StartApp::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            // The exit code is 0 only when every test passed, so a calling script can tell success
            // from failure.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/*
 * Shared top-level helpers for the settings tests in this package. They start MainActivity, pump
 * the main looper, read the activity's private screen stack, and find and tap rows of the current
 * settings page by their visible text. Tests call settle after every action that posts work. The
 * row helpers lay out the list themselves, because there is no real window to do it.
 */
package com.galdazo.actions.membership

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import com.galdazo.actions.ui.main.Screen
import com.vanniktech.rxpermission.RealRxPermission
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity for a returning user and drives the settings panel as a user would. */
fun startMain(): MainActivity {
    // RealRxPermission keeps the first Application it saw; each test's App gets its own.
    RealRxPermission::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // Returning-user state is set before launch, so the activity reads it when it starts.
    MainTestHost.returningUser()
    // Settling after launch lets startup work land before a test touches any view.
    return MainTestHost.launch().get().also { settle() }
}

/** Runs the main looper until the Rx work posted from other threads has landed. */
fun settle() = repeat(8) {
    // Eight rounds of idling and 15 ms sleeps, about 120 ms in all. Work posted from another
    // thread during a sleep runs on the next idle. Work that takes longer than that is not waited
    // for.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(15)
}

/**
 * The last element of the private screenStack is the current screen. last() throws if the stack is
 * empty.
 */
fun MainActivity.screen(): Screen = (MainActivity::class.java.getDeclaredField("screenStack")
        .apply { isAccessible = true }.get(this) as List<*>).last() as Screen

/**
 * Throws when no fragment is in the settings content.
 */
fun MainActivity.page(): Fragment = supportFragmentManager.findFragmentById(R.id.settingsContent)!!

fun MainActivity.openSettings() {
    findViewById<View>(R.id.settingsButton).performClick()
    settle()
}

fun Fragment.rows(): List<View> = requireView().findViewById<RecyclerView>(R.id.menu).run {
    // Measuring and laying out at exactly 1080 × 6000 px makes the RecyclerView create a child
    // view for every row that fits. Rows beyond that height are not returned.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
    (0 until childCount).map { getChildAt(it) }
}

/**
 * TextView is checked before ViewGroup, so Buttons and CompoundButtons are included. The result is
 * depth-first, in child order.
 */
fun View.texts(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Fragment.rowTexts(): List<String> = rows().flatMap { row -> row.texts().map { it.text.toString() } }

/** Taps the row, button or switch showing [text] in the current settings page's list. */
fun MainActivity.tap(text: String) {
    // The first row holding a text equal to the given one; first throws if no row has it.
    val row = page().rows().first { row -> row.texts().any { it.text.toString() == text } }
    val label = row.texts().first { it.text.toString() == text }
    // The label is used if it is itself a switch or checkbox. Otherwise the first compound button
    // in the row is used. Failing that, the nearest view that has a click listener is found,
    // starting from the label and walking up through its parents.
    val target = label as? CompoundButton ?: row.texts().filterIsInstance<CompoundButton>().firstOrNull()
            ?: generateSequence<View>(label) { it.parent as? View }.first { it.hasOnClickListeners() }
    target.performClick()
    settle()
}

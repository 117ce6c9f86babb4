/*
 * Hosts one settings page alone in a bare FragmentActivity, in a container that has the id of the
 * real settings container, and gives tests helpers to idle the main looper, click by id and read
 * the page that is shown.
 */
package com.galdazo.actions.auth

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.galdazo.actions.release.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hosts a settings page in the settings container, as the settings screen does. */
internal fun hostInSettings(fragment: Fragment): FragmentActivity {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    activity.setContentView(FrameLayout(activity).apply { id = R.id.settingsContent })
    // commitNow adds the fragment at once, and idle() then runs any work the page posted while
    // starting.
    activity.supportFragmentManager.beginTransaction().add(R.id.settingsContent, fragment).commitNow()
    idle()
    return activity
}

/**
 * Runs every task queued on Robolectric's paused main looper.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun FragmentActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/**
 * The fragment now in the container, which lets a test check that an action left the page in
 * place.
 */
internal val FragmentActivity.shownPage get() = supportFragmentManager.findFragmentById(R.id.settingsContent)

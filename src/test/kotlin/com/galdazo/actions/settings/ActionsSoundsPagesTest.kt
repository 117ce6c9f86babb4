/*
 * Robolectric tests that open a settings page from the main screen, tap switch rows by their text
 * and read the results back through the app's preference streams and flags.
 */
package com.galdazo.actions.settings

import com.galdazo.actions.App
import com.galdazo.actions.membership.openSettings
import com.galdazo.actions.membership.startMain
import com.galdazo.actions.membership.tap
import com.galdazo.actions.settings.menu.colouredEnabledStream
import com.galdazo.actions.settings.menu.swipeEnabledStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActionsSoundsPagesTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Goes to Settings, then Preferences, then the named row, and returns the activity so the test
     * can keep tapping rows on that page.
     */
    private fun openPage(row: String) = startMain().apply { openSettings(); tap("Preferences"); tap(row) }

    @Test
    fun actionsTogglesReachTheListStreams() {
        val activity = openPage("Actions")
        activity.tap("Swipe right to complete")
        activity.tap("Show coloured actions")
        // Each expected value is the opposite of its default in PreferenceStreamsTest, so a single
        // tap must flip it; the same holds for sound effects and haptics below.
        assertTrue(swipeEnabledStream(app).blockingFirst())
        assertFalse(colouredEnabledStream(app).blockingFirst())
    }

    @Test
    fun soundAndHapticTogglesReachTheAppFlags() {
        val activity = openPage("Sounds and haptics")
        activity.tap("Sound effects")
        activity.tap("Haptic feedback")
        assertFalse(app.isPlaySoundEffects)
        assertTrue(app.isHapticsEnabled)
    }
}

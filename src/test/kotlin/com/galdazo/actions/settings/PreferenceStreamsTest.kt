/*
 * Reads the first emission of six preference streams on a fresh Robolectric application, before
 * any setting is stored, and compares them with the expected defaults.
 */
package com.galdazo.actions.settings

import com.galdazo.actions.account.form.field.observeListsEdge
import com.galdazo.actions.account.form.permission.observeShowEvents
import com.galdazo.actions.settings.menu.colouredEnabledStream
import com.galdazo.actions.settings.menu.swipeEnabledStream
import com.galdazo.actions.settings.sounds.observeHapticEnabled
import com.galdazo.actions.settings.sounds.observeSoundEffectsEnabled
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceStreamsTest {

    private val context = RuntimeEnvironment.getApplication()

    /** sounds, haptics, swipe right, coloured actions, lists edge, show events */
    private fun values() = listOf(observeSoundEffectsEnabled(context), observeHapticEnabled(context),
            swipeEnabledStream(context), colouredEnabledStream(context), observeListsEdge(context),
            observeShowEvents(context)).map { it.blockingFirst() }

    /**
     * Paired by position with values(): sound effects and coloured actions default to true and the
     * other four to false, so reordering one list without the other breaks the test.
     */
    private val defaults = listOf(true, false, false, true, false, false)

    @Test
    fun defaultsBeforeAnythingIsStored() {
        assertEquals(defaults, values())
    }
}

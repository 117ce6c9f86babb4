/*
 * Drives the preferences pages through the real main activity and checks what each tap stores.
 * openPage starts the main activity, opens settings and taps the named rows in turn. The tests
 * then tap toggles, confirm the reset dialog, answer the calendar permission request and tick
 * device calendars. Each check reads the stored value back through the app's observe functions,
 * its theme getter or isListsEdgeSwipe, so it tests what the app will see, not only what the page
 * shows.
 */
package com.galdazo.actions.account.form

import android.Manifest
import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import calendarprovider.CalendarProviderStandIn
import com.galdazo.actions.App
import com.galdazo.actions.account.form.permission.observeShowEvents
import com.galdazo.actions.account.form.permission.observeShownCalendars
import com.galdazo.actions.membership.openSettings
import com.galdazo.actions.membership.settle
import com.galdazo.actions.membership.startMain
import com.galdazo.actions.membership.tap
import com.galdazo.actions.settings.menu.colouredEnabledStream
import com.galdazo.actions.settings.sounds.observeSoundEffectsEnabled
import com.galdazo.actions.sync.ThemePreferences.getTheme
import com.galdazo.actions.sync.ThemePreferences.setTheme
import com.vanniktech.rxpermission.RealRxPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PreferencesPagesTest {

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * The rows are tapped in the order given, each by its visible text, so every later name must
     * be on the page that the tap before it opened.
     */
    private fun openPage(vararg rows: String) = startMain().apply { openSettings(); rows.forEach { tap(it) } }

    @Test
    fun darkModeIsSwitchedAndKept() {
        val activity = openPage("Preferences", "General")
        activity.tap("On")
        assertEquals("DARK", getTheme(app))
        activity.tap("Off")
        assertEquals("LIGHT", getTheme(app))
    }

    @Test
    fun listsEdgeSwipeReachesTheApp() {
        openPage("Preferences", "General").tap("Swipe lists from the edge")
        assertTrue(app.isListsEdgeSwipe)
    }

    @Test
    fun resetAfterConfirmingPutsEveryToggleBack() {
        setTheme(app, "DARK")
        putPreferenceInt(app, "com.galdazo.actions.PLAY_SOUND_EFFECTS", 0)
        putPreferenceInt(app, "com.galdazo.actions.SHOW_COLOURED_ACTIONS", 0)
        putPreferenceInt(app, "com.galdazo.actions.SHOW_EVENTS_ON_SCHEDULE", 1)
        openPage("Preferences", "General").tap("Reset all preferences")
        // Reset happens only once the dialog's positive button is clicked. Afterwards each value
        // must be the opposite of what was stored above: the LIGHT theme, sound effects and
        // coloured actions on, and show events off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("LIGHT", getTheme(app))
        assertTrue(observeSoundEffectsEnabled(app).blockingFirst())
        assertTrue(colouredEnabledStream(app).blockingFirst())
        assertFalse(observeShowEvents(app).blockingFirst())
    }

    /** The user's answer in rxpermission's permission screen. */
    private fun answerPermission(granted: Boolean) {
        // On a granted answer the permission is granted in the shadow app first, so later
        // permission checks agree with the answer. The private onRequestPermissionsResult of
        // RealRxPermission is then called by reflection with the platform result code, 0 for
        // granted and -1 for denied, for READ_CALENDAR, as if the user had answered its request
        // screen.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        RealRxPermission::class.java.getDeclaredMethod("onRequestPermissionsResult", IntArray::class.java,
                BooleanArray::class.java, BooleanArray::class.java, Array<String>::class.java).apply { isAccessible = true }
                .invoke(RealRxPermission.getInstance(app), intArrayOf(if (granted) 0 else -1), booleanArrayOf(true),
                        booleanArrayOf(true), arrayOf(Manifest.permission.READ_CALENDAR))
        settle()
    }

    @Test
    fun showEventsAsksForThePermissionThenStoresTheChoice() {
        val activity = openPage("Preferences", "Calendar events")
        answerPermission(false)
        // Drains the record of started activities, so the read after the tap sees only the
        // activity that the tap starts.
        while (shadowOf(app).nextStartedActivity != null) Unit
        activity.tap("Show events on the schedule")
        // Without the permission the tap opens rxpermission's request activity and stores nothing.
        // Only the granted answer that follows turns show events on.
        assertEquals("com.vanniktech.rxpermission.ShadowActivity", shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(observeShowEvents(app).blockingFirst())
        answerPermission(true)
        assertTrue(observeShowEvents(app).blockingFirst())
    }

    @Test
    fun tickingAndUntickingDeviceCalendarsStoresTheTickedOnes() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        // Inserts two calendars named Work and Family into the provider and keeps their row ids as
        // Ints, the form in which the shown calendars are compared.
        val (work, family) = listOf("Work", "Family").map { name ->
            ContentUris.parseId(app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
                put(CalendarContract.Calendars.ACCOUNT_NAME, "$name@mail.example")
                put(CalendarContract.Calendars.OWNER_ACCOUNT, "$name@mail.example")
                put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC.toInt())
            })!!).toInt()
        }
        val activity = openPage("Preferences", "Calendar events")
        activity.tap("Work")
        activity.tap("Family")
        assertEquals(setOf(work, family), observeShownCalendars(app).blockingFirst().toSet())
        // Tapping a ticked calendar again unticks it, which leaves only Family stored.
        activity.tap("Work")
        assertEquals(setOf(family), observeShownCalendars(app).blockingFirst().toSet())
    }
}

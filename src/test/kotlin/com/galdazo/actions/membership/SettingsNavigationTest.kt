/*
 * Robolectric tests of moving through the settings panel: opening it, closing it with its back
 * button or the back key, entering and leaving nested pages, and edge swipes. The state is read
 * through screen(), the top of the activity's screen stack, and page(), the fragment in the
 * settings content. Some tests call performClick directly. Others send real touch events through
 * the window, so views drawn on top decide which one gets the tap.
 */
package com.galdazo.actions.membership

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.galdazo.actions.account.form.SettingsPreferencesFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import com.galdazo.actions.ui.main.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsNavigationTest {

    @Test
    fun settingsButtonOpensTheSettingsPanel() {
        val activity = startMain()
        activity.openSettings()
        assertEquals(Screen.SETTINGS, activity.screen())
        assertTrue(activity.page() is SettingsMenuFragment)
    }

    @Test
    fun settingsBackButtonAndBackKeyCloseTheSettingsPanel() {
        val activity = startMain()
        activity.openSettings()
        // The main menu's back button is found by searching every TextView in the window, since
        // Buttons are TextViews, and matching its id.
        activity.window.decorView.texts().filterIsInstance<Button>().first { it.id == R.id.settingsBackButton }.performClick()
        settle()
        assertEquals(Screen.HOME, activity.screen())
        activity.openSettings()
        // The back key must give the same result as the button.
        activity.onBackPressed()
        settle()
        assertEquals(Screen.HOME, activity.screen())
    }

    /** A finger's tap on the window at the middle of [view]. */
    private fun MainActivity.touch(view: View) {
        // Window coordinates of the view's top-left corner; the touch lands at its centre.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        // Down and up carry the same time t and are sent through the decor view. Hit-testing
        // therefore picks whatever view is on top at that point, unlike performClick on the view
        // itself.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        MainTestHost.idle(1)
        settle()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsPagesAreShownAndTheBackButtonLeavesTheirHeadingsFree() {
        val activity = startMain()
        val panel = activity.findViewById<View>(R.id.settingsContainer)
        activity.touch(activity.findViewById(R.id.settingsButton))
        activity.tap("Preferences")
        MainTestHost.idle(1)
        // After a nested page opens, the panel stays fully opaque.
        assertEquals(1f, panel.alpha)
        activity.touch(activity.page().requireView().findViewById(R.id.settingsBackButton))
        assertTrue(activity.page() is SettingsMenuFragment)
        assertEquals(1f, panel.alpha)
        // Touching the page heading must not act as back: the screen stays SETTINGS. This shows
        // the back button's touch area leaves the heading free.
        activity.touch(activity.page().requireView().findViewById(R.id.settingsPageHeader))
        assertEquals(Screen.SETTINGS, activity.screen())
        // Back from the main settings menu closes the panel and returns HOME.
        activity.touch(activity.window.decorView.texts().filterIsInstance<Button>().first { it.id == R.id.settingsBackButton })
        assertEquals(Screen.HOME, activity.screen())
    }

    @Test
    fun mainMenuListsTheSettingsRows() {
        val activity = startMain()
        activity.openSettings()
        assertTrue(activity.page().rowTexts().containsAll(
                listOf("Preferences", "Search", "Help", "About", "Getting started", "Account")))
    }

    @Test
    fun pageBackButtonReturnsToTheMainMenu() {
        val activity = startMain()
        activity.openSettings()
        activity.tap("Preferences")
        // A nested page pushes NESTED_SETTINGS above SETTINGS.
        assertEquals(Screen.NESTED_SETTINGS, activity.screen())
        activity.page().requireView().findViewById<android.view.View>(R.id.settingsBackButton).performClick()
        settle()
        assertEquals(Screen.SETTINGS, activity.screen())
        assertTrue(activity.page() is SettingsMenuFragment)
    }

    @Test
    fun edgeSwipeOnANestedPageGoesBack() {
        val activity = startMain()
        activity.openSettings()
        activity.tap("Preferences")
        val root = activity.page().requireView()
        // The page root's own touch listener is fed directly rather than through the window.
        val listener = shadowOf(root).onTouchListener
        val t = SystemClock.uptimeMillis()
        // The gesture starts 5 px from the left edge and moves right to 200 and then 400 px, 20 ms
        // between events, at a fixed height.
        listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 400f)
                .forEachIndexed { i, (action, x) -> listener.onTouch(root, MotionEvent.obtain(t, t + i * 20, action, x, 500f, 0)) }
        settle()
        assertEquals(Screen.SETTINGS, activity.screen())
        assertTrue(activity.page() is SettingsMenuFragment)
    }

    @Test
    fun gettingStartedOpensOnboarding() {
        val activity = startMain()
        activity.openSettings()
        activity.tap("Getting started")
        assertEquals(Screen.ON_BOARDING, activity.screen())
    }

    @Test
    fun preferencesRowOpensTheSections() {
        val activity = startMain()
        activity.openSettings()
        activity.tap("Preferences")
        assertTrue(activity.page() is SettingsPreferencesFragment)
        // The first text of each row is its heading, compared in display order.
        assertEquals(listOf("General", "Actions", "Sounds and haptics", "Calendar events"),
                activity.page().rows().map { it.texts().first().text.toString() })
    }
}

/*
 * Robolectric tests that launch the main activity as a returning user, sign up, and then use the
 * schedule page as a person would. They create an action from the create button, tap and swipe its
 * row, and sample rendered pixels to check the theme colour. Row helpers such as rows, holderOf,
 * waitForRow and swipe act on the schedule page's RecyclerView.
 */
package com.galdazo.actions.ui.list

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.Screenshots
import com.galdazo.actions.actiondetails.ActionDetailsDialog
import com.galdazo.actions.actiondetails.ScheduleDialog
import com.galdazo.actions.membership.EmailConsentFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences.setLightThemeColor
import com.galdazo.actions.sync.ThemePreferences.setTheme
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The list jobs as a signed-up user meets them on the home screen. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private fun home(): MainActivity {
        MainTestHost.returningUser()
        val activity = MainTestHost.launch().get()
        MainTestHost.signUp()
        // A new account may first be asked for email consent; back closes it.
        waitFor(2000) { activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment }
        // The wait ends either when the consent fragment shows or after 2 s, so the fragment is
        // checked again before backing out of it.
        if (activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment) {
            activity.onBackPressed()
            MainTestHost.idle()
        }
        return activity
    }

    /**
     * getListView(true) is taken as the schedule page, and its RecyclerView holds the rows these
     * tests read.
     */
    private val MainActivity.schedule get() = homePagerAdapter.getListView(true).findViewById<RecyclerView>(R.id.list)

    private fun MainActivity.create(title: String) {
        findViewById<View>(R.id.createButton).performClick()
        // The title is filled in only once the create container is visible, and the helper returns
        // once the new row appears on the schedule.
        waitFor { findViewById<View>(R.id.createContainer).visibility == View.VISIBLE }
        findViewById<EditText>(R.id.newActionTitle).apply {
            setText(title)
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        schedule.waitForRow(title)
    }

    @Test
    fun anActionCreatedFromHomeShowsUnderTodayAndTheCreateScreenCloses() {
        val activity = home()
        activity.create("Buy milk")

        val rows = activity.schedule.rows()
        // The new action must be the row right after the Today header.
        assertEquals(rows.indexOf("Today") + 1, rows.indexOf("Buy milk"))
        waitFor { activity.findViewById<View>(R.id.createContainer).visibility != View.VISIBLE }
        assertTrue(activity.findViewById<View>(R.id.createContainer).visibility != View.VISIBLE)
    }

    @Test
    fun tappingARowOpensItsDetails() {
        val activity = home()
        activity.create("Buy milk")

        activity.schedule.holderOf("Buy milk").itemView.findViewById<View>(R.id.cardView).performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is ActionDetailsDialog } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is ActionDetailsDialog })
    }

    @Test
    fun swipingARowToReschedulingOpensItsSchedule() {
        val activity = home()
        activity.create("Buy milk")

        // A 500 px swipe on the row must open the schedule dialog.
        activity.schedule.swipe(activity.schedule.holderOf("Buy milk"), 500f)
        waitFor { activity.supportFragmentManager.fragments.any { it is ScheduleDialog } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is ScheduleDialog })
    }

    /**
     * A fixed screen size and native graphics make the captured screenshot hold real pixels at
     * known places.
     */
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun schedulePageShowsTheThemeColourOrDarkModeBehindItsText() {
        val activity = home()
        activity.create("Buy milk")
        fun pageColour(theme: String, colour: String): Int {
            setTheme(activity, theme)
            setLightThemeColor(activity, colour)
            // A 300 ms pause lets the theme change redraw before the capture.
            waitFor(300) { false }
            val page = activity.homePagerAdapter.getListView(true)
            val at = IntArray(2).also { page.getLocationInWindow(it) }
            val screen = Screenshots.capture(activity, File("target/screenshots/theme-$theme-$colour.png"))
            // Samples a pixel 4 px inside the page's left edge and three quarters of the way down,
            // read from the saved screenshot.
            return BitmapFactory.decodeFile(screen.path).getPixel(at[0] + 4, at[1] + page.height * 3 / 4)
        }
        assertEquals(Color.parseColor("#FAFAFA"), pageColour("LIGHT", "White"))
        assertEquals(Color.parseColor("#558687"), pageColour("LIGHT", "Seaweed Green"))
        // Dark mode overrides the light colour, so the sampled pixel must be dark.
        assertTrue(Color.luminance(pageColour("DARK", "Seaweed Green")) < 0.1f)
    }
}

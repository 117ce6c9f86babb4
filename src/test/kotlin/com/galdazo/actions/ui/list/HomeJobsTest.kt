package com.galdazo.actions.ui.list

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.actiondetails.ActionDetailsDialog
import com.galdazo.actions.actiondetails.ScheduleDialog
import com.galdazo.actions.membership.EmailConsentFragment
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import com.galdazo.actions.ui.main.MainTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The list jobs as a signed-up user meets them on the home screen. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private fun home(): MainActivity {
        MainTestHost.returningUser()
        val activity = MainTestHost.launch().get()
        MainTestHost.signUp()
        // A new account may first be asked for email consent; back closes it.
        waitFor(2000) { activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment }
        if (activity.supportFragmentManager.findFragmentById(R.id.container) is EmailConsentFragment) {
            activity.onBackPressed()
            MainTestHost.idle()
        }
        return activity
    }

    private val MainActivity.schedule get() = homePagerAdapter.getListView(true).findViewById<RecyclerView>(R.id.list)

    private fun MainActivity.create(title: String) {
        findViewById<View>(R.id.createButton).performClick()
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

        activity.schedule.swipe(activity.schedule.holderOf("Buy milk"), 500f)
        waitFor { activity.supportFragmentManager.fragments.any { it is ScheduleDialog } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is ScheduleDialog })
    }
}

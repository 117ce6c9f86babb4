/*
 * Robolectric tests of reminder notifications. Each writes an action and its reminder straight
 * into the realtime database under the signed-in user. It then waits for the app to enqueue
 * WorkManager work tagged with the reminder id. The tests check the work's delay, the notification
 * it posts, what tapping that notification opens, and removal or skipping of the work. The calls
 * run in order: returningUser, launch, signInAnonymously, and only then the database writes,
 * because the writes need the user's uid.
 */
package com.galdazo.actions.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.galdazo.actions.actiondetails.ActionDetailsDialog
import com.galdazo.actions.ui.main.MainTestHost.app
import com.galdazo.actions.ui.main.MainTestHost.idle
import com.galdazo.actions.ui.main.MainTestHost.launch
import com.galdazo.actions.ui.main.MainTestHost.returningUser
import com.galdazo.actions.ui.main.MainTestHost.signInAnonymously
import com.galdazo.actions.ui.main.MainTestHost.waitUntil
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ReminderNotificationsTest {

    /**
     * Packs a date as year × 10000 + month × 100 + day, so month and day take the last four
     * digits.
     */
    private fun dayOf(date: LocalDate) = date.year * 10000L + date.monthValue * 100L + date.dayOfMonth

    /** An action of the signed-in user due on [due], with a reminder on that day at [secondsAfterMidnight]. */
    private fun actionWithReminder(title: String, due: LocalDate, secondsAfterMidnight: Long): Pair<String, String> {
        // Throws unless a user is signed in.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Random ids keep each test's records apart in the shared database.
        val actionId = "action-${UUID.randomUUID()}"
        val reminderId = "rem-${UUID.randomUUID()}"
        val root = FirebaseDatabase.getInstance().reference
        // Due is stored as the packed day number with timezone UTC.
        root.child("actionsApp/actions/$actionId").setValue(mapOf(
            "identifier" to actionId, "owner" to uid, "title" to title, "completed" to false,
            "due" to mapOf("day" to dayOf(due), "timezone" to "UTC")))
        root.child("actionsApp/rems/$reminderId").setValue(mapOf(
            "identifier" to reminderId, "owner" to uid, "action" to actionId, "dateOffset" to 0L, "time" to secondsAfterMidnight))
        return actionId to reminderId
    }

    /**
     * get() blocks on WorkManager's future. Only ENQUEUED work counts, so this is null both before
     * scheduling and after the work is cancelled or has run.
     */
    private fun scheduled(reminderId: String): WorkInfo? =
        WorkManager.getInstance().getWorkInfosByTag(reminderId).get()
            .firstOrNull { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun aFutureReminderIsScheduledForItsTimeFiresWithTheTitleAndItsTapOpensTheAction() {
        returningUser()
        val controller = launch()
        signInAnonymously()
        val tomorrow = LocalDate.now().plusDays(1)
        val (actionId, reminderId) = actionWithReminder("Call the bank", tomorrow, 9 * 3600L)

        // The app schedules the reminder asynchronously after the database write, so the test
        // polls.
        waitUntil { scheduled(reminderId) != null }
        val work = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(scheduled(reminderId)!!.id.toString())
        // The expected delay runs from now to 9:00 tomorrow. A 5 s tolerance covers the time
        // between enqueuing and this line.
        val expectedDelay = LocalDateTime.now().until(tomorrow.atTime(9, 0), ChronoUnit.MILLIS)
        assertTrue(Math.abs(work.initialDelay - expectedDelay) < 5_000)

        // its time comes: WorkManager starts the scheduled work as it is
        WorkManagerImpl.getInstance(app).processor.startWork(work.id)
        idle()
        // The most recently posted notification.
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
        // The title is the app name; the action's title is the body text.
        assertEquals("Actions", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Call the bank", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The notification's content intent is delivered to the running activity as a new intent,
        // as a tap would. The test then waits for the details dialog of that same action.
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        waitUntil { controller.get().supportFragmentManager.fragments.any { it is ActionDetailsDialog } }
        val details = controller.get().supportFragmentManager.fragments.filterIsInstance<ActionDetailsDialog>().single()
        assertEquals(actionId, details.action?.identifier)
    }

    @Test
    fun completingTheActionRemovesItsScheduledReminder() {
        returningUser()
        launch()
        signInAnonymously()
        val (actionId, reminderId) = actionWithReminder("Water plants", LocalDate.now().plusDays(2), 8 * 3600L)
        waitUntil { scheduled(reminderId) != null }

        // Completing the action directly in the database must lead the app to cancel the work.
        FirebaseDatabase.getInstance().reference.child("actionsApp/actions/$actionId/completed").setValue(true)
        waitUntil { scheduled(reminderId) == null }
    }

    @Test
    fun pastAndOverdueRemindersAreNotScheduled() {
        returningUser()
        launch()
        signInAnonymously()
        // An action due yesterday is overdue. A reminder today at second 0 has already passed.
        // Only the one next week lies ahead.
        val (_, overdue) = actionWithReminder("Yesterday's", LocalDate.now().minusDays(1), 9 * 3600L)
        val (_, past) = actionWithReminder("Earlier today", LocalDate.now(), 0L)
        val (_, future) = actionWithReminder("Next week", LocalDate.now().plusDays(7), 9 * 3600L)

        // Waiting for the future reminder gives the app the same time to handle the other two.
        // Their absence afterwards is then meaningful.
        waitUntil { scheduled(future) != null }
        assertFalse(scheduled(overdue) != null)
        assertFalse(scheduled(past) != null)
    }
}

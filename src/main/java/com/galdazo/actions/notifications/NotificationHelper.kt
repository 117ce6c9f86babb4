/*
 * Schedules, cancels and shows reminder notifications through WorkManager and the system
 * notification manager. scheduleNotification enqueues a delayed ScheduledNotification worker
 * tagged with REMINDERS and the notification id. When that worker runs, it calls showNotification,
 * which posts to the REMINDERS channel that createNotificationChannel registers.
 * cancelNotification and getScheduledNotificationIds both find the work by that id tag.
 */
package com.galdazo.actions.notifications

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.main.MainActivity
import java.util.concurrent.TimeUnit
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

object NotificationHelper {

    /**
     * Message channel for scheduled notifications. Messages are sent at HIGH priority.
     */
    private const val REMINDERS = "REMINDERS"

    /**
     * Returns a [List] of [WorkRequest] tags corresponding to currently scheduled notifications.
     *
     * This will NOT return ids of other WorkRequests (if any).
     */
    fun getScheduledNotificationIds(): List<String> {
        // Blocks the calling thread for up to 30 seconds while waiting on WorkManager. Only
        // cancelled work is dropped, so work that already ran still reports its id. The remaining
        // tags, minus REMINDERS and the worker class name tag that WorkManager adds, are the ids
        // passed to scheduleNotification.
        return WorkManager
            .getInstance()
            .getWorkInfosByTag(REMINDERS)
            .get(30, TimeUnit.SECONDS)
            .filter { it.state != WorkInfo.State.CANCELLED }
            .flatMap { it.tags }
            .filter { it != REMINDERS && it != ScheduledNotification::class.java.name }
    }

    fun createNotificationChannel(application: Application) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val name = application.getString(R.string.notification_channel_name)
        val descriptionText = application.getString(R.string.notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_HIGH
        // The channel id must match the one given to NotificationCompat.Builder in
        // showNotification, or notifications are not shown on API 26+.
        val channel = NotificationChannel(REMINDERS, name, importance).apply {
            description = descriptionText
        }
        // Register the channel with the system
        val notificationManager: NotificationManager =
                application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    fun showNotification(
            context: Context, notificationId: Int, title: String, text: String, actionId: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            putExtra("ACTION_ID", actionId)
            // Setting the action makes intents for different actions unequal.
            // PendingIntent.getActivity then returns a separate PendingIntent per action rather
            // than reusing one with another action's extra.
            action = actionId
        }

        val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

        val notification = NotificationCompat.Builder(context, REMINDERS)
                .setSmallIcon(R.drawable.button_icon_reminder)
                .setContentTitle(title)
                .setContentText(text)
                // Set the intent that will fire when the user taps the notification
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .build()

        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, notification)
        }
    }

    fun cancelNotification(id: String) {
        Log.i("NOTIFICATIONS", "Unscheduling notification: $id")
        // Matches the id tag added in scheduleNotification and cancels any work for that
        // notification.
        WorkManager.getInstance().cancelAllWorkByTag(id)
    }

    fun scheduleNotification(
            id: String, content: String, displayTime: LocalDateTime, actionId: String,
            currentTime: LocalDateTime = ZonedDateTime.now().toLocalDateTime().withNano(0)) {

        Log.i("NOTIFICATIONS", "Scheduling notification: $id")
        val builder = Data.Builder()
        builder.putString("content", content)
        builder.putString("actionId", actionId)
        val data = builder.build()
        // Whole seconds from now until display. For example, a current time of 10:00:00 and a
        // display time of 10:05:30 give 330. The default currentTime has its nanoseconds cleared.
        val delay = currentTime.until(displayTime, ChronoUnit.SECONDS)
        Log.i("NOTIFICATIONS", "DELAY: $delay DISPLAY TIME: $displayTime CURRENT TIME: $currentTime")
        val request = OneTimeWorkRequest.Builder(ScheduledNotification::class.java)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .setInputData(data)
                .addTag(REMINDERS)
                .addTag(id)
                .build()
        // Unique work named by the id, with REPLACE. Scheduling the same id again cancels the
        // pending request and enqueues the new one, so repeated syncs do not stack duplicates.
        WorkManager
            .getInstance()
            .beginUniqueWork(id, ExistingWorkPolicy.REPLACE, request)
            .enqueue()
        Log.i("NOTIFICATIONS", "Scheduled notification: $id")
    }
}

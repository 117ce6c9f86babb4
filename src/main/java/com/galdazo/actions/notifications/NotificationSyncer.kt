package com.galdazo.actions.notifications

import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.galdazo.actions.model.Notification
import com.galdazo.actions.sync.notifications
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit

object NotificationSyncer {

    /**
     * Schedules the given [notifications] and cancels any currently scheduled notifications that are
     * not contained in that list.
     *
     * Returns a [Pair] containing the number of scheduled notifications and the number of
     * cancelled notifications.
     */
    fun syncNotifications(notifications: List<Notification>): Pair<Int, Int> {
        notifications
            .forEach {
                NotificationHelper.scheduleNotification(it.id, it.content, it.displayTime, it.actionId)
            }

        // Cancel any notifications that are scheduled but should not be
        val scheduledIds = NotificationHelper.getScheduledNotificationIds()
        // Only scheduled ids absent from the incoming list are cancelled; an empty list cancels
        // every scheduled reminder. Example: scheduled [a, b, c], incoming [b, d] cancels [a, c].
        val excessIds = scheduledIds.minus(notifications.map { it.id })
        excessIds.forEach {
            NotificationHelper.cancelNotification(it)
        }

        Log.i("NOTIFICATIONS", "Scheduled: ${notifications.map { it.id }}")
        Log.i("NOTIFICATIONS", "Unscheduled: $excessIds")

        // The first count includes duplicate ids, since it counts the incoming list as given.
        return Pair(notifications.count(), excessIds.count())
    }

    fun scheduleReminderSync() {
        val constraints = Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        // Runs every 30 minutes, and only while a network connection is available.
        val reminderSync = PeriodicWorkRequest.Builder(ReminderNotificationSync::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
        // REPLACE means calling this again swaps out the existing periodic request with the same
        // unique name.
        WorkManager.getInstance().enqueueUniquePeriodicWork(
                "ReminderNotificationSync",
                ExistingPeriodicWorkPolicy.REPLACE,
                reminderSync)
    }

    fun observeSync(): Flowable<Pair<Int, Int>> {
        return notifications()
            .map { syncNotifications(it) }
    }

}

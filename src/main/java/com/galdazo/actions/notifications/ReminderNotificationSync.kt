/*
 * Background worker that waits for the first list emitted by notifications() and passes it to
 * NotificationSyncer.syncNotifications. It reports success, or failure when that list is null.
 */
package com.galdazo.actions.notifications

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galdazo.actions.sync.notifications

class ReminderNotificationSync(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    override fun doWork(): Result {
        val notifications = notifications().blockingFirst()
        return if (notifications != null) {
            NotificationSyncer.syncNotifications(notifications)
            Result.success()
        } else {
            Result.failure()
        }
    }

}

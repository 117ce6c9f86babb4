/*
 * Worker that runs when a scheduled reminder's delay ends. It reads the content and action id that
 * scheduleNotification stored as input data, then posts a notification titled Actions through
 * NotificationHelper.
 */
package com.galdazo.actions.notifications

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Random

class ScheduledNotification(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    private val content = params.inputData.getString("content") ?: "<empty>"
    private val actionId = params.inputData.getString("actionId") ?: ""

    override fun doWork(): Result {
        Log.i("NOTIFICATIONS", "Displaying notification" +
                " tags: ${tags}" +
                " content: $content" +
                " action: $actionId")
        val context = this.applicationContext
        NotificationHelper.showNotification(
                context = context,
                notificationId = Random().nextInt(),
                title = "Actions",
                text = content,
                actionId = actionId)
        return Result.success()
    }
}

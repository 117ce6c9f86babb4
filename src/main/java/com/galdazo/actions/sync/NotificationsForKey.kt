package com.galdazo.actions.sync

import com.google.firebase.database.DataSnapshot
import com.galdazo.actions.model.Notification

internal class NotificationsForKey(
    private val actionsByKey: Map<String?, DataSnapshot>,
    private val remindersByKey: Map<String?, List<DataSnapshot>>
) : (String?) -> List<Notification> {
    override fun invoke(key: String?): List<Notification> {
        val action = actionsByKey[key]
        // The action may be null for an unknown key. No reminders yield an empty list; null
        // notification results are dropped.
        return remindersByKey[key].orEmpty().mapNotNull { notification(action, it) }
    }
}

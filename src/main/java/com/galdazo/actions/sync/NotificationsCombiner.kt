/*
 * Builds notifications from an actions snapshot and a reminders snapshot. Actions that are
 * completed, overdue or marked for deletion are dropped. Reminders are grouped by their "action"
 * child, and a missing or non-string value is grouped under null.
 */
package com.galdazo.actions.sync

import com.google.firebase.database.DataSnapshot
import com.galdazo.actions.model.Notification
import io.reactivex.functions.BiFunction

internal object NotificationsCombiner : BiFunction<DataSnapshot, DataSnapshot, List<Notification>> {
    override fun apply(actions: DataSnapshot, reminders: DataSnapshot): List<Notification> {
        val actionsByKey = actions.children
            .filterNot { action ->
                completed(action) ||
                isOverdue(action) ||
                markedForDeletion(action)
            }
            .associateBy { it.key }

        // reminders grouped by the key of the action they belong to
        val remindersByKey = reminders.children
            .groupBy { it.child("action").value as? String }

        // Only keys of kept actions are visited, so reminders of dropped actions produce nothing.
        // Each key's notifications then pass through NegatedNotificationFilter.
        return actionsByKey.keys.asSequence()
            .map (NotificationsForKey(actionsByKey, remindersByKey))
            .flatten()
            .filter(NegatedNotificationFilter)
            .toList()
    }

}

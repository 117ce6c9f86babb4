/*
 * Keeps a notification only while isDisplayTimePast reports false for it.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.Notification

object NegatedNotificationFilter : Function1<Notification, Boolean> {
    override fun invoke(n: Notification) = !isDisplayTimePast(n)
}

/*
 * Exposes the imported connectableReminder value through a get() call.
 */
package com.galdazo.actions.actiondetails

import com.galdazo.actions.ui.details.reminders.connectableReminder

internal object ConnectableReminderProperty {
  fun get() = connectableReminder
}

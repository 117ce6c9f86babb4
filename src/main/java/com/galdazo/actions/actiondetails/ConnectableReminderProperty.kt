package com.galdazo.actions.actiondetails

import com.galdazo.actions.ui.details.reminders.getTimeObservable

/**
 * Wraps the top-level getTimeObservable() so it can be read through get().
 */
internal object ConnectableReminderProperty {
  fun get() = getTimeObservable()
}

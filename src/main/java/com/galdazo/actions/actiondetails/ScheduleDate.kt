/*
 * Data holder for one nullable Due; equality compares that Due.
 */
package com.galdazo.actions.actiondetails

import com.galdazo.actions.model.Due

data class ScheduleDate(
  val due: Due?
)

/*
 * Offsets are negative day counts; NONE and CUSTOM both hold 0, and index is the declaration
 * position.
 */
package com.galdazo.actions.actiondetails

enum class ReminderOffset(val days: Long) {
  NONE(0),
  ONE_DAY(-1),
  THREE_DAYS(-3),
  ONE_WEEK(-7),
  ONE_MONTH(-30),
  CUSTOM(0);

  val index get() = ordinal
}

/*
 * Callback for a picked repeat interval and a picked repeat frequency, each as an Int.
 */
package com.galdazo.actions.actiondetails

interface RepeatChangeListener {
  fun onIntervalSelected(interval: Int)

  fun onFrequencySelected(frequency: Int)
}

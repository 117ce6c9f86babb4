/*
 * Turns an action's first repeat rule into a map of labelled values, keeping only the keys the
 * given view holder type shows: Interval and Frequency, Ends After, or Ends On Date. An action
 * with no repeats, or a holder type not named in the when, yields an empty map.
 */
package com.galdazo.actions.actiondetails

import com.galdazo.actions.model.Action
import com.galdazo.actions.util.RecurrenceRule
import io.reactivex.functions.Function

internal class RepeatSummaryMapper(
  private val type: DetailSchedulePresenter.RepeatViewHolderType
) : Function<Action, Map<String, Any?>> {

  override fun apply(action: Action): Map<String, Any?> = action.toSummaryMap()

  /**
   * Only the first entry of repeats is read; any later repeats are ignored.
   */
  private fun Action.toSummaryMap(): Map<String, Any?> =
    this.repeats.firstOrNull()?.let { repeatSummary ->
      with(RecurrenceRule(repeatSummary.rule)) {
        with(mapOf(
          "Interval" to interval,
          "Frequency" to frequency,
          "Ends After" to count,
          "Ends On Date" to until
        )) {
          // filter keeps the insertion order of the map above, so an interval holder gets Interval
          // and then Frequency.
          filter { (key, _) ->
            when (type) {
              DetailSchedulePresenter.RepeatViewHolderType.IntervalViewHolderType ->
                listOf("Interval", "Frequency").contains(key)
              DetailSchedulePresenter.RepeatViewHolderType.EndsAfterNumberViewHolderType ->
                listOf("Ends After").contains(key)
              DetailSchedulePresenter.RepeatViewHolderType.EndsOnADateViewHolderType ->
                listOf("Ends On Date").contains(key)
              else -> false
            }
          }
        }
      }
    } ?: mapOf()
}

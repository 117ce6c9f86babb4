/*
 * Builds a new formatter on each call that writes day, full month name and year in the default
 * locale.
 */
package com.galdazo.actions.actiondetails

import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

internal object LongDateFormatProvider : () -> DateTimeFormatter {
  override fun invoke(): DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())
}

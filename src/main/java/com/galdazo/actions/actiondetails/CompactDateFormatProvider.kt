/*
 * Builds a new formatter on each call that writes dates as yyyyMMdd in the default locale.
 */
package com.galdazo.actions.actiondetails

import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

internal object CompactDateFormatProvider : () -> DateTimeFormatter {
  override fun invoke(): DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd", Locale.getDefault())
}

/*
 * Tries a list of date formats in order and returns the first successful parse. It returns null
 * when every format fails or the list is empty.
 */
@file:JvmName("DateParserKt")

package fi.selbenix.common.appconfig

import fi.selbenix.common.Log
import java.text.DateFormat
import java.util.Date

public fun parseDate(formats: List<DateFormat>, dateString: String): Date? {
  for ((index, format) in formats.withIndex()) {
    // A failing formatter falls through to the next one
    val date = try {
      format.parse(dateString)
    } catch (throwable: Throwable) {
      null
    }
    if (date != null) {
      // A success from any format after the first is logged as a warning.
      if (index > 0) {
        Log.warn { "Fallback formatter used! Formatter index: $index" }
      }
      return date
    }
  }
  return null
}

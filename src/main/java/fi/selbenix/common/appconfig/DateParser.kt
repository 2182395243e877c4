/*
 * Gson deserializer that converts a JSON string into a Date by passing it and a shared DateFormat
 * list to parseDate, throwing when the string is absent or unparsed.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

public class DateParser(
  val formats: List<DateFormat> = DateFormats.formats()
) : JsonDeserializer<Date> {
  override public fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
    val dateString = json?.asString ?: throw Exception("could not get date")
    // DateFormat objects are not thread-safe, so locking the shared list keeps concurrent calls
    // from parsing with the same instances at once.
    val date = synchronized(formats) { parseDate(formats, dateString) }

    if (date != null) {
      return date
    }

    throw Exception("Could not parse date string: $dateString")
  }
}

/*
 * Caches one US-locale SimpleDateFormat for each pattern string and builds it on first request.
 * Later calls with the same pattern get back the same instance.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint

import java.text.SimpleDateFormat
import java.util.Locale

@SuppressLint("ConstantLocale") // TODO: check how to not use US Locale here
internal object DateFormatProvider {
    private val formatters: MutableMap<String, SimpleDateFormat> = mutableMapOf()

    /**
     * A pattern seen before is returned from the map, and a new one is created and stored.
     */
    fun dateFormat(dateFormatString: String): SimpleDateFormat {
        var formatter = formatters[dateFormatString]

        if (formatter == null) {
            formatter = SimpleDateFormat(dateFormatString, Locale.US)
            formatters[dateFormatString] = formatter
        }
        return formatter
    }
}

package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A helper used for getting certain common date formats.
 */
public object DateFormatProvider {
    private var timeZoneDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    private var gmtDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    private var timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    init {
        gmtDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        timestampFormatRFC3339.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Formats a [Date] as a RFC3339 timestamp string, e.g. "2019-01-01T00:00:00.000Z"/
     *
     * @param date The date to be formatted
     * @return  a RFC3339-formatted timestamp string
     */
    @Synchronized
    public fun formatRFC3339(date: Date): String {
        return timestampFormatRFC3339.format(date.time)
    }

    /**
     * Parses a RFC3339-formatted timestamp string and converts it to [Date].
     *
     * @return a date
     * @throws ParseException if parsing fails
     */
    @Synchronized
    @Throws(ParseException::class)
    public fun parseRFC3339(dateString: String): Date? {
        return timestampFormatRFC3339.parse(dateString)
    }

    /**
     * Parses a date which includes a time zone (e.g. yyyy-MM-dd'T'HH:mm:ssZ). This method is internally guarded by a lock.
     * @return a date, or null if the string is null
     * @throws ParseException if parsing fails
     */
    @Synchronized
    @Throws(ParseException::class)
    public fun parseWithTimeZone(s: String?): Date? = if (s == null) {
        null
    } else {
        timeZoneDateFormat.parse(s)
    }

    /**
     * Parses a date without a time zone (UTC time zone will be used) (e.g. yyyy-MM-dd'T'HH:mm:ssZ). This method is internally guarded by a lock.
     *
     * @return a date, or null if the string is blank
     * @throws ParseException if parsing fails
     */
    @Synchronized
    @Throws(ParseException::class)
    public fun parseWithoutTimeZone(dateString: String): Date? = if (dateString.isBlank()) {
        null
    } else {
        gmtDateFormat.parse(dateString)
    }
}

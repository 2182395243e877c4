/*
 * Turns a Date into a display string with one of three patterns read from string resources. The
 * patterns are built once in init with LocaleContext's locale, and the 12/24-hour flag picks only
 * the today pattern. getFormattedDate calls dateFormat, which chooses a format with isDateOnly,
 * isThisYear and isToday, each checked against the device's default Calendar.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@SuppressLint("ConstantLocale")
class DateFormatter(is24Hour: Boolean, private val localeContext: LocaleContext) {
    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        val todayPattern = if (is24Hour) {
            localeContext.getString(R.string.ui_date_format_today_24h)
        } else {
            localeContext.getString(R.string.ui_date_format_today_12h)
        }

        val thisYearPattern = localeContext.getString(R.string.ui_date_format_this_year)

        val dateOnlyPattern = localeContext.getString(R.string.ui_date_format_date_only)

        val locale = localeContext.getLocale()
        todayDateFormat = SimpleDateFormat(todayPattern, locale)
        thisYearDateFormat = SimpleDateFormat(thisYearPattern, locale)
        dateOnlyFormat = SimpleDateFormat(dateOnlyPattern, locale)
    }

    /**
     * Worked cases: 14:30 today uses the today format, 14:30 on another day this year uses the
     * this-year format, and an earlier year uses the date-only format. Exact midnight counts as a
     * date with no time, so 00:00:00 today gets the this-year format rather than the today format.
     */
    private fun dateFormat(date: Date): DateFormat {
        return if (isDateOnly(date)) {
            if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        } else {
            if (isToday(date)) {
                todayDateFormat
            } else if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        }
    }

    /**
     * Only hour, minute and second are checked, so 00:00:00.500 still counts as having no time.
     */
    private fun isDateOnly(date: Date): Boolean {
        val timeCalendar = Calendar.getInstance()
        timeCalendar.time = date
        val hour = timeCalendar.get(Calendar.HOUR_OF_DAY)
        val min = timeCalendar.get(Calendar.MINUTE)
        val sec = timeCalendar.get(Calendar.SECOND)
        return (hour == 0 && min == 0 && sec == 0)
    }

    private fun isThisYear(date: Date): Boolean {
        val nowCalendar = Calendar.getInstance()
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = date
        val nowYear = nowCalendar.get(Calendar.YEAR)
        val dateYear = dateCalendar.get(Calendar.YEAR)
        return (nowYear == dateYear)
    }

    /**
     * Day, month and year must all match, since the same day of the month in another month would
     * otherwise pass.
     */
    private fun isToday(date: Date): Boolean {
        val nowCalendar = Calendar.getInstance()
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = date
        val nowDay = nowCalendar.get(Calendar.DAY_OF_MONTH)
        val nowMonth = nowCalendar.get(Calendar.MONTH)
        val nowYear = nowCalendar.get(Calendar.YEAR)

        val day = dateCalendar.get(Calendar.DAY_OF_MONTH)
        val month = dateCalendar.get(Calendar.MONTH)
        val year = dateCalendar.get(Calendar.YEAR)
        return (nowDay == day && nowMonth == month && nowYear == year)
    }

    /**
     * A null date gives null rather than an empty string.
     */
    fun getFormattedDate(date: Date?): String? {
        if (date == null) {
            return null
        }
        val formatter = dateFormat(date)
        return formatter.format(date)
    }
}

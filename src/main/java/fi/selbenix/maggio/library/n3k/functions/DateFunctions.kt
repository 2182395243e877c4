/*
 * Calendar-based date comparisons. Each Date is loaded into a Calendar from the default time zone
 * and locale, and then the year, month and day fields are compared, so two instants count as the
 * same day only within that zone. isToday and isSameYear compare against the current time.
 */
package fi.selbenix.maggio.library.n3k.functions

import java.util.Calendar
import java.util.Date

fun areSameDay(d1: Date, d2: Date): Boolean {
    val c1 = Calendar.getInstance()
    val c2 = Calendar.getInstance()
    c1.time = d1
    c2.time = d2
    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
        c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
        c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
}

fun areSameYear(d1: Date, d2: Date): Boolean {
    val c1 = Calendar.getInstance()
    val c2 = Calendar.getInstance()
    c1.time = d1
    c2.time = d2
    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
}

fun isToday(d1: Date): Boolean {
    return areSameDay(d1, Calendar.getInstance().time)
}

fun isSameYear(d1: Date): Boolean {
    return areSameYear(d1, Calendar.getInstance().time)
}

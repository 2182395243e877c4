/*
 * Stores a Date in SharedPreferences as epoch milliseconds and reads it back.
 */
package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

internal fun SharedPreferences.getDate(key: String): Date? {
    // A missing key reads as 0, so 0 or negative values give null, and a date at or before the
    // epoch cannot be read back.
    val dateLong = getLong(key, 0)
    return if (dateLong > 0) {
        Date(dateLong)
    } else null
}

internal fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor {
    return putLong(key, date.time)
}

package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

import java.util.Locale

/**
 * Class for holding plural format strings that add in some values into the string.
 *
 * e.g. A String that reads "Found 5 items" or "Found 1 item" depending on the value.
 *
 * @param otherFormat  String formatted with String.format string that matches
 *                     whenever a specific plural isn't found. Must be able to add in int.
 * @param oneFormat    String formatted with String.format that should match value 1. Must be able to add in int.
 *                     If not provided then otherFormat will be used for both singular and plural variants.
 */
class PluralFormatString(@SerializedName("other") private val otherFormat: String, @SerializedName("one") private val oneFormat: String?) {
    fun formattedForCount(value: Int) = if (value == 1 && oneFormat != null) {
        String.format(Locale.ROOT, oneFormat, value)
    } else {
        String.format(Locale.ROOT, otherFormat, value)
    }
}

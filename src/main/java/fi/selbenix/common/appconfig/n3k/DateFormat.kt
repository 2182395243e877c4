/*
 * Holds a date pattern string and a flag for whether to localize it.
 */
package fi.selbenix.common.appconfig.n3k

data class DateFormat(
    val pattern: String,
    val localize: Boolean
)

/*
 * Crossword settings: an enabled flag and a reminder limit that may be null.
 */
package fi.selbenix.maggio.reader.editions

data class CrosswordsConfig(
    val enabled: Boolean,
    val interactiveRemindersLimit: Int?
)

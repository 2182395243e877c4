package fi.selbenix.common.utils

/**
 * Get value for key with case-insensitive match. Matching key uses first match.
 */
fun <T> Map<String, T>.getCaseInsensitive(key: String): T? =
        this.keys.firstOrNull { key.equals(it, ignoreCase = true) }?.let { this[it] }

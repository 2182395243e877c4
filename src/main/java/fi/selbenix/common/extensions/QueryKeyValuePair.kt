package fi.selbenix.common.extensions

/**
 * Simple data structure representing query key-value pairs.
 */
data class QueryKeyValuePair(val key: String, val value: String?)

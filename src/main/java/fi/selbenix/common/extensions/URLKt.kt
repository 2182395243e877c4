package fi.selbenix.common.extensions

import android.net.Uri

import fi.selbenix.common.Log

import java.net.URI
import java.net.URL

/**
 * Shorthand for fabricating a Uri object from the receiving URL object
 */
fun URL.androidUri(): Uri = Uri.parse("$this")

/**
 * Returns a list of query key-value pairs as a simple [QueryKeyValuePair] data structure.
 */
fun URL.queryParams(): MutableList<QueryKeyValuePair> {
    val list = mutableListOf<QueryKeyValuePair>()
    query?.let { queryString ->
        if (!queryString.isBlank()) {
            queryString.split("&").forEach {
                val values = it.split("=")
                if (values.size > 2) {
                    Log.warn("Unsupported component size: ${values.size} ($it)")
                } else {
                    val key = values[0]
                    val value = if (values.size == 2) values[1] else null
                    list.add(QueryKeyValuePair(key, value))
                }
            }
        }
    }
    return list
}

/**
 * Returns self as properly percent-escaped string without query.
 *
 * Resulting string is the same as URL.toString(), but without the query.
 */
fun URL.stringWithoutQuery(): String {
    val selfUri = toURI()
    // Use the multi-argument constructor for URI to ensure proper escaping
    return URI(
        selfUri.scheme, // May be null
        selfUri.userInfo, // May be null
        selfUri.host, // May be null
        selfUri.port, // Returns -1 for "not defined"
        selfUri.path, // May be null
        null, // May be null
        selfUri.fragment // May be null
    ).toString()
}

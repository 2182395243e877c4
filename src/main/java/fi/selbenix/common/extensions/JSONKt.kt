/*
 * Converts org.json arrays and objects into Kotlin lists and maps, keeping only elements that the
 * transform maps to non-null or that match the requested type.
 */
package fi.selbenix.common.extensions

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSONArray to list of [T], skipping elements the transform maps to null
 */
fun <T> JSONArray.mapNotNull(transform: (Any) -> T?): List<T> {
    val result = mutableListOf<T>()
    for (index in 0 until length()) {
        transform(get(index))?.let {
            result.add(it)
        }
    }
    return result
}

/**
 * JSONObject to non-emptied String
 */
fun JSONObject.optStringOrNull(key: String) : String? {
    val string = optString(key)
    return if (string.isNullOrBlank()) null else string
}

inline fun <reified T> JSONArray.toList(): List<T> {
    val result = mutableListOf<T>()
    for (i in 0 until length()) {
        (get(i) as? T)?.let { result.add(it) }
    }
    return result
}

inline fun <reified T> JSONObject.toMap(): Map<String, T> {
    val result = mutableMapOf<String, T>()
    keys().forEach { key ->
        (opt(key) as? T)?.let { result[key] = it }
    }
    return result
}

/*
 * Holds objects under string keys until each is taken once by consume, which removes it and casts
 * it to the caller's type; null values are never stored.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.safeUncheckedCast

import java.util.LinkedHashMap

object TemporaryObjectHolder {
    private val objects = LinkedHashMap<String, Any>()

    fun save(key: String, value: Any?) {
        if (value != null) {
            objects[key] = value
        }
    }

    fun <T> consume(key: String): T? = objects.remove(key)?.safeUncheckedCast()

    fun hasValue(key: String): Boolean = objects[key] != null
}

/*
 * Turns a value into text through toString. A null value and a Mustache lambda pass through
 * unchanged, strings are escaped, and other objects become Gson JSON.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.samskivert.mustache.Mustache.Lambda

class AnalyticsJsonWrapper(private val obj: Any?) {

    private val gson = Gson()

    override fun toString(): String {
        return toJson(obj).toString()
    }

    private fun toJson(obj: Any?): Any? {
        if (obj == null) {
            return null
        }

        if (obj is Lambda) {
            return obj
        }

        return when {
            obj is String -> {
                // Gson quotes and escapes the string, and removing the outer quotes keeps only the
                // escaped body.
                gson.toJson(obj).removeSuffix("\"").removePrefix("\"")
            }
            obj::class.java.isPrimitive -> {
                obj
            }
            else -> {
                gson.toJson(obj)
            }
        }
    }
}

/*
 * Null-tolerant helpers that read a JSON value as a string only when it really is a JSON string.
 */
@file:JvmName("NewsPhotoParserKt")

package fi.selbenix.maggio.library.news

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun parseString(key: String, dict: JsonObject): String? = parseString(dict.get(key))

@Suppress("ReturnCount")
fun parseString(element: JsonElement?): String? {
    if (element == null) {
        return null
    } else if (!element.isJsonPrimitive) {
        return null
    }

    val primitive = element.asJsonPrimitive
    // Numbers and booleans yield null here rather than being converted, so {"caption": 5} gives a
    // null caption.
    return if (!primitive.isString) {
        null
    } else {
        primitive.asString
    }
}

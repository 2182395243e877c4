/*
 * Turns a map of analytics values into a Gson JSON tree. Gson calls the interface method, which
 * hands the map to the catch-all overload. That overload branches on runtime type and recurses
 * through the map and list overloads for nested data. Values it cannot express, and map entries
 * with non-string keys, are logged rather than thrown.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.Log
import java.lang.reflect.Type

/**
 * Converts Analytics model objects into JSON, ie. `JsonElement`s.
 */
internal class AnalyticsSerializer : JsonSerializer<Map<String, Any?>> {

    override fun serialize(
        src: Map<String, Any?>?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {

        // Because src is nullable, this call resolves to the Any? overload, so a null map yields
        // JsonNull instead of failing.
        return serialize(src)
    }

    // manual serializing of other possible values
    fun serialize(param: Any?): JsonElement {
        return when (param) {
            null -> JsonNull.INSTANCE
            is String -> JsonPrimitive(param)
            is Boolean -> JsonPrimitive(param)
            is Number -> JsonPrimitive(param)
            is Map<*, *> -> serialize(param)
            is List<*> -> serialize(param)
            is JsonPrimitive -> param
            else -> {
                Log.error("Unable to serialize value $param")
                JsonNull.INSTANCE
            }
        }
    }

    fun serialize(map: Map<*, *>): JsonObject {
        val jsonObject = JsonObject()
        map.forEach { entry ->
            val key = entry.key
            // Entries whose key is not a String are logged and left out of the object, so the
            // output can have fewer members than the map.
            when (key) {
                is String -> jsonObject.add(key, serialize(entry.value))
                else -> Log.error("Unable to serialize entry.key $key")
            }
        }
        return jsonObject
    }

    fun serialize(list: List<*>): JsonArray {
        val jsonArray = JsonArray()
        list.forEach { jsonArray.add(serialize(it)) }
        return jsonArray
    }

}

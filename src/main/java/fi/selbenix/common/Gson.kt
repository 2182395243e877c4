/*
 * Adds null-safe accessors to Gson trees. stringValueOrNull yields text only for string
 * primitives, so a number primitive such as 5 gives null rather than "5". arrayWithName and
 * objectWithName return null for a missing key or a wrong type, while tryObjectWithName throws
 * JsonParseException.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

public val JsonPrimitive.stringValueOrNull: String? get() = if (isString) asString else null
public val JsonElement.stringValueOrNull: String? get() = (this as? JsonPrimitive)?.stringValueOrNull

public fun JsonObject.arrayWithName(name: String): JsonArray? = get(name) as? JsonArray
public fun JsonObject.objectWithName(name: String): JsonObject? = get(name) as? JsonObject
/**
 * A missing key and a non-object value give different messages, and a JSON null value counts as a
 * non-object.
 */
public fun JsonObject.tryObjectWithName(name: String): JsonObject = has(name).let {
    if (!it) {
        throw JsonParseException("Expected to find array with name $name in $this")
    } else {
        val ret = get(name)
        if (ret !is JsonObject) {
            throw JsonParseException("Expected value with name $name in $this to be an object")
        } else {
            ret
        }
    }
}
private inline fun <reified T> JsonObject.valueWithName(name: String): T? = get(name) as? T

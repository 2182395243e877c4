/*
 * Turns a JSON string into an OAuth2Token and a JSON null into null; numbers, booleans, objects
 * and arrays are rejected with a JsonParseException.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a token of a token endpoint's JSON response (a string) into an [OAuth2Token].
 */
internal class OAuth2TokenDeserializer : JsonDeserializer<OAuth2Token<*>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OAuth2Token<*>? {
        if (json.isJsonNull) return null
        // A number such as 123 is a primitive but not a string, so it is rejected here instead of
        // being read as "123".
        if (!json.isJsonPrimitive || !json.asJsonPrimitive.isString) {
            throw JsonParseException("Token is not a string: $json")
        }
        return OAuth2Token<OAuth2TokenType>(json.asString)
    }
}

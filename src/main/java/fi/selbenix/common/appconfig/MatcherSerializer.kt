/*
 * Decodes a RemoteReporting.Matcher from a JSON object by checking keys in a fixed priority. The
 * order is "all", then "context_key" (optionally with "context_value"), then "message_has_prefix",
 * and otherwise None. It works only with the kotlinx Json format and only decodes; serializing
 * throws.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.has
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object MatcherSerializer : KSerializer<RemoteReporting.Matcher> {
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Matcher")

  override fun serialize(encoder: Encoder, value: RemoteReporting.Matcher) {
    throw NotImplementedError()
  }

  override fun deserialize(decoder: Decoder): RemoteReporting.Matcher {
    // Key lookups need the JSON tree, so any non-JSON decoder fails here with
    // IllegalArgumentException.
    require(decoder is JsonDecoder)

    val jsonObject = decoder.decodeJsonElement().jsonObject

    // "all": false does not end the checks, so {"all": false, "context_key": "x"} yields
    // ContextKey("x").
    val isGlobal = jsonObject.has("all") && jsonObject["all"]?.jsonPrimitive?.boolean == true
    if (isGlobal) {
      return RemoteReporting.Matcher.All
    }

    val hasContextKey = jsonObject.has("context_key")
    if (hasContextKey) {
      // content returns a primitive's text, so a number or boolean is accepted in its string form;
      // an object or array value makes jsonPrimitive throw.
      val contextKey = jsonObject["context_key"]?.jsonPrimitive?.content
        ?: throw SerializationException("context_key is not string")

      val hasContextValue = jsonObject.has("context_value")
      if (hasContextValue) {
        val contextValue = jsonObject["context_value"]?.jsonPrimitive?.content
        // A present context_value narrows the match to that value; without it, only the key is
        // matched.
        return RemoteReporting.Matcher.ContextKeyValue(contextKey, contextValue!!)
      }

      return RemoteReporting.Matcher.ContextKey(contextKey)
    }

    val hasMessagePrefix = jsonObject.has("message_has_prefix")
    return if (hasMessagePrefix) {
      val prefix = jsonObject["message_has_prefix"]?.jsonPrimitive?.content
      RemoteReporting.Matcher.MessagePrefix(prefix!!)
    } else {
      RemoteReporting.Matcher.None
    }
  }
}

/*
 * Turns any JSON value into plain Kotlin values for a field typed as Any: strings, booleans,
 * numbers, maps and lists, going down through nested objects and arrays. deserialize reads the
 * whole element from a JsonDecoder and hands it to decodeJsonElement, so it works only with the
 * Json format.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object AnySerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any") {
    }

    private fun decodeJsonElement(element: JsonElement): Any {
        return when (element) {
            is JsonPrimitive -> {
                when {
                    // isString is tested first, so quoted text such as "true" or "42" stays a
                    // String.
                    element.isString -> element.content
                    element.booleanOrNull != null -> element.boolean
                    // The first kind that parses wins: 42 becomes Int, 3000000000 is too big for
                    // Int and becomes Long, and 1.5 becomes Float.
                    element.intOrNull != null -> element.int
                    element.longOrNull != null -> element.long
                    element.floatOrNull != null -> element.float
                    element.doubleOrNull != null -> element.double
                    else -> throw SerializationException("Unknown primitive type: $element")
                }
            }
            is JsonObject -> {
                element.mapValues {
                    // decodeJsonElement never returns null, so JsonNull entries are mapped to null
                    // here and kept as null values.
                    if (it.value is JsonNull) null else decodeJsonElement(it.value)
                }
            }
            is JsonArray -> {
                element.map {
                    if (it is JsonNull) null else decodeJsonElement(it)
                }
            }
            else -> throw SerializationException("Unknown element type: $element")
        }
    }

    override fun deserialize(decoder: Decoder): Any {
        // Any decoder that is not a JsonDecoder fails here with IllegalArgumentException.
        require(decoder is JsonDecoder)

        return decodeJsonElement(decoder.decodeJsonElement())
    }

    override fun serialize(encoder: Encoder, value: Any) {
        TODO()
    }
}

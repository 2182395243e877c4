/*
 * Decodes a JSON value into an optional Int and accepts quoted strings, integers, longs and
 * decimals. Each branch of the `when` is tried in order, so the first numeric reading that fits
 * decides how the value is converted. Anything it cannot turn into a number becomes null instead
 * of failing the whole decode.
 */
package fi.selbenix.common

import fi.selbenix.common.extensions.ifNotNullOrBlank
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object OptionalLenientIntSerializer : KSerializer<Int?> {
    override val descriptor = PrimitiveSerialDescriptor("OptionalIntSerializer",
            PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        // Only JSON input is supported; any other decoder makes require throw
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()
        return when {
            // Quoted numbers such as "42" parse to 42, while a string like "3.5" or "abc" makes
            // toInt throw, which is logged and turned into null.
            element is JsonPrimitive && element.isString -> try {
                element.content.ifNotNullOrBlank()?.toInt()
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }
            element is JsonPrimitive && element.intOrNull != null -> element.int
            // Converting to Int keeps only the low 32 bits, so 4294967297 becomes 1.
            element is JsonPrimitive && element.longOrNull != null -> element.long.toInt()
            // Decimals reach this branch, so 3.7 becomes 3 because toInt drops the fraction.
            element is JsonPrimitive && element.floatOrNull != null -> element.content.toFloat().toInt()
            element is JsonPrimitive && element.doubleOrNull != null -> element.content.toDouble().toInt()
            // Booleans and JSON null are primitives that reach this branch and decode to null.
            element is JsonPrimitive -> null
            else -> {
                Log.warn { "Unsupported element: $element" }
                null
            }
        }
    }

    override fun serialize(encoder: Encoder, value: Int?) = encoder.encodeInt(value!!)
}

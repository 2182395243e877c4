/*
 * kotlinx.serialization serializer that reads a consent BoundParameter from JSON. It works only
 * with a JSON decoder and never encodes. Branch values become Gson elements, matching what the
 * Gson parser produces.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonParser
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object BoundParameterSerializer : KSerializer<BoundParameter> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun serialize(encoder: Encoder, value: BoundParameter) {
        throw NotImplementedError()
    }

    override fun deserialize(decoder: Decoder): BoundParameter {
        // A decoder for any format other than JSON fails here with IllegalArgumentException.
        require(decoder is JsonDecoder)

        val jsonObject = decoder.decodeJsonElement().jsonObject

        val consentType = jsonObject["type"]?.jsonPrimitive?.content
        if (consentType != "consent") throw SerializationException("No valid config found")

        // A missing parameter, value, consent_key or branch value throws NullPointerException, not
        // SerializationException.
        val name = jsonObject["parameter"]?.jsonPrimitive?.content!!

        val value = jsonObject["value"]?.jsonObject!!

        val consentKey = value["consent_key"]?.jsonPrimitive?.content!!

        // Converts the kotlinx element to JSON text and parses that text into a Gson element, so
        // true becomes a Gson JsonPrimitive true.
        val valueIfConsentGiven = JsonParser.parseString(value["if_consent_given"]!!.toString())

        val valueIfConsentNotGiven = JsonParser.parseString(value["if_consent_not_given"]!!.toString())

        return BoundParameterConsent(name, consentKey, valueIfConsentGiven, valueIfConsentNotGiven)
    }
}

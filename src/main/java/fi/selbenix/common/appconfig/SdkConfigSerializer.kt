package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

/**
 * A JSON deserializer supporting `SdkConfig` classes that are by convention nested into `sdks.<sdkName>`
 * element.
 *
 * @param configSerializer The underlying JSON serializer that handles the heavy lifting for the SDK config.
 * @param nestedConfigKey If you are using a nested structure such as `sdks.analytics`, this key should be `analytics`,
 * omit this parameter if the config is at root.
 */
class SdkConfigSerializer<T : SdkConfig>(
    private val configSerializer: KSerializer<T>,
    private val nestedConfigKey: String? = null
) : KSerializer<T> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SdkConfig", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): T {
        require(decoder is JsonDecoder)

        // Use the nested config element when present, otherwise the root object
        var element = decoder.decodeJsonElement().jsonObject
        nestedConfigKey?.let { element[it]?.jsonObject?.let { element = it } }

        return decoder.json.decodeFromJsonElement(configSerializer, element)
    }

    override fun serialize(encoder: Encoder, value: T) = throw NotImplementedError("Serialization is not supported")
}

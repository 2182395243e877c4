/*
 * Encodes a URI as its string and parses it back when decoding.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.URI

object UriSerializer : KSerializer<URI> {

    override val descriptor = PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)

    /**
     * Invalid input makes the URI constructor throw URISyntaxException, which is not caught here,
     * unlike in OptionalUrlSerializer.
     */
    override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

}

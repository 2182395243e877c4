/*
 * Converts between a URL and its string form, and turns unparseable input into null instead of
 * throwing.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.URL

object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    /**
     * The URL constructor's exception is caught by tryCatch without logging, so a malformed string
     * silently decodes to null.
     */
    override fun deserialize(decoder: Decoder) = tryCatch(shouldLogException = false) { URL(decoder.decodeString()) }

    override fun serialize(encoder: Encoder, value: URL?) {
        // A null value goes through toString and is written as the text "null".
        encoder.encodeString(value.toString())
    }
}

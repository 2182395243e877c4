/*
 * Converts Guid values to and from plain JSON strings: decoding parses the text through
 * Guid.newGuid, and encoding writes the value's toString form.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object GuidSerializer : KSerializer<Guid> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Guid {
        // A null from Guid.newGuid means the text was rejected, and it becomes an exception that
        // stops decoding.
        return Guid.newGuid(decoder.decodeString()) ?: throw Exception("Invalid guid")
    }

    override fun serialize(encoder: Encoder, value: Guid) {
        encoder.encodeString(value.toString())
    }
}

/*
 * Decodes an Int leniently by reading any number as a double and truncating it, while encoding
 * stays a plain int.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LenientIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LenientIntSerializer", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        // toInt truncates toward zero, so 3.9 becomes 3 and -2.7 becomes -2; NaN gives 0, and
        // values beyond Int range clamp to its bounds.
        val double = decoder.decodeDouble()
        return double.toInt()
    }

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }
}

/*
 * Serializes java.util.Date as a string for kotlinx.serialization. Decoding tries each format from
 * DateFormats through parseDate and throws when none match, while encoding always writes with the
 * first format, so a date written here parses back only if that format reads its own output.
 */
package fi.selbenix.common

import fi.selbenix.common.appconfig.DateFormats
import fi.selbenix.common.appconfig.parseDate

import java.text.DateFormat
import java.util.Date

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public class DateSerializer : KSerializer<Date> {

    /**
     * Each serializer instance holds its own list of formats.
     */
    private val formats: List<DateFormat> = DateFormats.formats()

    override fun deserialize(decoder: Decoder): Date {
        val string = decoder.decodeString()
        return parseDate(formats, string) ?: throw Exception("Could not parse date string: $string")
    }

    override fun serialize(encoder: Encoder, value: Date) {
        // Throws if the format list is empty.
        encoder.encodeString(formats.first().format(value))
    }

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)
}

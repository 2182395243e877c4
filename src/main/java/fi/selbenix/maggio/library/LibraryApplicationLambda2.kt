/*
 * Parses a serialized ChaCha20-Poly1305 key record into a Tink key and also supplies a log message
 * from LibraryApplication. parseKey checks the type URL, decodes the protobuf payload and requires
 * version 0. It then maps the output prefix type to a parameters variant and builds the key with
 * the record's ID requirement. Protobuf decoding errors are rethrown as GeneralSecurityException.
 */
package fi.selbenix.maggio.library

import com.google.crypto.tink.Key
import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.aead.ChaCha20Poly1305Parameters
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.ChaCha20Poly1305Key
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException

import fi.selbenix.common.Log

import java.security.GeneralSecurityException

import com.google.crypto.tink.util.SecretBytes

class LibraryApplicationLambda2 : KeyParser.KeyParsingFunction, Log.LogMessage {
    override fun message(): String {
        return LibraryApplication.assertionFailureDetailMessage()
    }

    @Throws(GeneralSecurityException::class)
    override fun parseKey(serialization: ProtoKeySerialization): Key {
        val access = SecretKeyAccess.INSTANCE
        // A wrong type URL is rejected before any decoding, with an unchecked
        // IllegalArgumentException rather than a GeneralSecurityException.
        if (serialization.typeUrl != "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key") {
            throw IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters")
        }
        try {
            val key = ChaCha20Poly1305Key.parseFrom(
                serialization.value,
                ExtensionRegistryLite.getEmptyRegistry()
            )
            // Any nonzero version, such as 1, is refused even though the payload decoded.
            if (key.version != 0) {
                throw GeneralSecurityException("Only version 0 keys are accepted")
            }
            val outputPrefixType: OutputPrefixType = serialization.outputPrefixType
            // The switch uses the enum ordinal, not its wire number. Ordinals 2 and 4 both give
            // CRUNCHY, while ordinal 0 and anything above 4 fall to the error, whose message
            // reports the number instead.
            val variant = when (outputPrefixType.ordinal) {
                1 -> ChaCha20Poly1305Parameters.Variant.TINK
                2, 4 -> ChaCha20Poly1305Parameters.Variant.CRUNCHY
                3 -> ChaCha20Poly1305Parameters.Variant.NO_PREFIX
                else -> throw GeneralSecurityException(
                    "Unable to parse OutputPrefixType: " + outputPrefixType.number
                )
            }
            // The key bytes are copied into SecretBytes under the secret access token, and the ID
            // requirement passes through unchanged.
            return com.google.crypto.tink.aead.ChaCha20Poly1305Key.create(
                variant,
                SecretBytes.copyFrom(key.keyValue.toByteArray(), access),
                serialization.idRequirement
            )
        } catch (e: InvalidProtocolBufferException) {
            // The original parse exception is not attached as the cause.
            throw GeneralSecurityException("Parsing ChaCha20Poly1305Key failed")
        }
    }
}

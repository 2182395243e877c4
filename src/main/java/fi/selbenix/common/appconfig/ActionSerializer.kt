/*
 * Maps RemoteReporting.Action to and from a plain JSON string. Encoding always writes the
 * lowercase names "enable" or "disable", which deserialize reads back unchanged.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ActionSerializer : KSerializer<RemoteReporting.Action> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: RemoteReporting.Action) {
    encoder.encodeString(
      when (value) {
        RemoteReporting.Action.Enable -> "enable"
        RemoteReporting.Action.Disable -> "disable"
      }
    )
  }

  override fun deserialize(decoder: Decoder): RemoteReporting.Action {
    val action = decoder.decodeString()
    // Matching ignores case, so "Enable" or "DISABLE" decode too; any other string throws
    // SerializationException naming the value.
    return when (action.lowercase()) {
      "enable" -> RemoteReporting.Action.Enable
      "disable" -> RemoteReporting.Action.Disable
      else -> throw SerializationException("Unknown action: $action")
    }
  }
}

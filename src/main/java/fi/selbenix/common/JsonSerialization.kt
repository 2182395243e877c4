/*
 * Builds Json instances that start from the library defaults, ignore unknown keys, drop null
 * properties when encoding, and match enum names regardless of case. They also register contextual
 * serializers for URI, Guid, UUID and Any before any additions from the caller.
 */
package fi.selbenix.common

import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

object JsonSerialization {
    /**
     * Built once, on first access, and then shared.
     */
    val default: Json by lazy { create() }

    private fun configure(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit, jsonBuilder: JsonBuilder) {
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.explicitNulls = false
        jsonBuilder.decodeEnumsCaseInsensitive = true

        jsonBuilder.serializersModule = SerializersModule {
            contextual(URI::class, UriSerializer)
            contextual(Guid::class, GuidSerializer)
            contextual(UUID::class, UuidSerializer)
            contextual(Any::class, AnySerializer)

            // Runs after the built-in registrations, so callers add their own serializers next to
            // them.
            serializersModuleBuilder(this)
        }
    }

    fun create(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit = {}): Json {
        return Json(from = Json.Default) {
            configure(serializersModuleBuilder = serializersModuleBuilder, jsonBuilder = this)
        }
    }
}

package fi.selbenix.common

import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModuleBuilder

object JsonSerialization {
    val default: Json by lazy { create() }

    private fun configure(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit, jsonBuilder: JsonBuilder) {
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.explicitNulls = false
        jsonBuilder.decodeEnumsCaseInsensitive = true

        val builder = SerializersModuleBuilder()
        builder.contextual(URI::class, UriSerializer)
        builder.contextual(Guid::class, GuidSerializer)
        builder.contextual(UUID::class, UuidSerializer)
        builder.contextual(Any::class, AnySerializer)

        serializersModuleBuilder(builder)
        jsonBuilder.serializersModule = builder.build()
    }

    fun create(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit = {}): Json {
        return Json(from = Json.Default) {
            configure(serializersModuleBuilder = serializersModuleBuilder, jsonBuilder = this)
        }
    }
}

/*
 * Gson deserializer that chooses a BoundParameter implementation by the object's type field. It
 * handles only consent, and any other type, or JSON null, gives null.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class BoundParameterParser : JsonDeserializer<BoundParameter?> {

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): BoundParameter? {
        val jsonObject = json?.asJsonObject ?: return null
        // An object without a type field makes get return null, so asString throws.
        return when (jsonObject.get("type").asString) {
            "consent" -> {
                BoundParameterConsent.fromConfig(jsonObject)
            }
            else -> {
                null
            }
        }
    }
}

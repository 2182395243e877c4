/*
 * Turns JSON into a NewsFeedClientConfiguration in two steps. Gson first binds the JSON to the Raw
 * type, then fromRaw converts it, and a null result is reported as a parse error.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class NewsFeedClientConfigurationDeserializer : JsonDeserializer<NewsFeedClientConfiguration> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): NewsFeedClientConfiguration {
        // The context is needed to bind the Raw type, so the method cannot go on without it.
        if (context == null) {
            throw JsonParseException("Null context")
        }

        val raw = context.deserialize(json, NewsFeedClientConfiguration.Raw::class.java) as NewsFeedClientConfiguration.Raw
        val configuration = NewsFeedClientConfiguration.fromRaw(raw)

        // A null from fromRaw becomes a JsonParseException that includes the raw object's string
        // form.
        return configuration ?: throw JsonParseException("Couldn't convert raw to NewsFeedClientConfiguration: $raw")
    }
}

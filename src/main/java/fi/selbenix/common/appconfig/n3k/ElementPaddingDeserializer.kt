/*
 * Builds an ElementPadding from a JSON object by checking the keys single, directional and all in
 * that order. The first key found picks the case. Each side's value is handed to the Gson context
 * to deserialize as a ParsedPadding. Null input, a missing context, non-object JSON or an object
 * with none of the keys raises JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import fi.selbenix.common.tryObjectWithName
import java.lang.reflect.Type

@Suppress("unused")
class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ElementPadding {
        json ?: throw JsonParseException("Can't parse null")
        context ?: throw JsonParseException("Context required")

        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object for ElementPadding, got $json")
        }

        val jsonObject = json.asJsonObject

        // Key order matters here: an object holding both single and all yields Single, because the
        // first match returns.
        jsonObject.objectWithName("single")?.let { singleJson ->
            return ElementPadding.Single(context.deserialize(singleJson, ParsedPadding::class.java))
        }

        jsonObject.objectWithName("directional")?.let { directionalJson ->
            val vJson = directionalJson.tryObjectWithName("v")
            val hJson = directionalJson.tryObjectWithName("h")
            return ElementPadding.Directional(
                vertical = context.deserialize(vJson, ParsedPadding::class.java),
                horizontal = context.deserialize(hJson, ParsedPadding::class.java)
            )
        }

        jsonObject.objectWithName("all")?.let { allJson ->
            val tJson = allJson.tryObjectWithName("t")
            val rJson = allJson.tryObjectWithName("r")
            val bJson = allJson.tryObjectWithName("b")
            val lJson = allJson.tryObjectWithName("l")
            return ElementPadding.AllSides(
                top = context.deserialize(tJson, ParsedPadding::class.java),
                right = context.deserialize(rJson, ParsedPadding::class.java),
                bottom = context.deserialize(bJson, ParsedPadding::class.java),
                left = context.deserialize(lJson, ParsedPadding::class.java)
            )
        }

        // Only reached when none of single, directional or all produced a result.
        throw JsonParseException("Unrecognized ElementPadding type $json")
    }
}

/*
 * Picks an ExpressionTreeAtom case by which key the JSON object holds, testing number, n_u, string
 * and ref in that order. It then hands the work to the Gson context for that concrete class. Null
 * input, a missing context, non-objects and objects with none of these keys raise
 * JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeAtom {
        json ?: throw JsonParseException("Can't parse null")
        context ?: throw JsonParseException("Context required")

        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }

        val jsonObject = json.asJsonObject

        when {
            jsonObject.has("number") -> {
                return context.deserialize(json, ExpressionTreeAtom.Number::class.java)
            }
            jsonObject.has("n_u") -> {
                // Only the nested value under n_u is passed on, and its keys n and u are read
                // there. The other cases pass the whole object.
                return context.deserialize(jsonObject["n_u"], ExpressionTreeAtom.NumberAndUnit::class.java)
            }
            jsonObject.has("string") -> {
                return context.deserialize(json, ExpressionTreeAtom.String::class.java)
            }
            jsonObject.has("ref") -> return context.deserialize(json, ExpressionTreeAtom.Reference::class.java)
            else -> {
                throw JsonParseException("Unsupported ExpressionTreeAtom format")
            }
        }
    }
}

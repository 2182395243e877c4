/*
 * Converts a padding JSON object into ParsedPadding for Gson. A "value" object is tried first,
 * then an "expression" entry. Any other shape is rejected with JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.objectWithName
import java.lang.reflect.Type

class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, ctx: JsonDeserializationContext?): ParsedPadding {
        if (json == null) throw JsonParseException("Can't parse null")
        if (ctx == null) throw JsonParseException("Context required")
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for ParsedPadding, got $json")

        // The "value" form takes precedence, so an object holding both keys becomes a Value.
        val value = json.objectWithName("value")
        if (value != null) {
            // For example, {"value":{"v":8,…}} gives 8.0 here; if "v" or "u" deserializes to null,
            // the !! below throws instead.
            val v = ctx.deserialize<Double>(value["v"], Double::class.javaPrimitiveType)
            val u = ctx.deserialize<SizeUnit>(value["u"], SizeUnit::class.java)
            return ParsedPadding.Value(v!!, u!!)
        }
        // With neither key present, parsing fails here rather than returning a default.
        val expression = json["expression"] ?: throw JsonParseException("Unrecognized ParsedPadding type $json")
        val expr = ctx.deserialize<ExpressionTreeNode>(expression, ExpressionTreeNode::class.java)
        return ParsedPadding.Expression(expr!!)
    }
}

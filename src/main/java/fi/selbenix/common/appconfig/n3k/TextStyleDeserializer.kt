/*
 * Gson deserializer that builds a TextStyle from a JSON object by checking its keys in a fixed
 * order and handing the nested part to the context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TextStyleDeserializer : JsonDeserializer<TextStyle> {

    @Throws(JsonParseException::class)
    override fun deserialize(
        element: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?,
    ): TextStyle {
        // Nested parsing goes through the context, so a missing one fails at once.
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (element !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TextStyle, got $element")
        }
        // "value" is checked first, so an object with both "value" and "expr" becomes a Value and
        // "expr" is ignored.
        val valueProp = element["value"]
        if (valueProp != null) {
            return TextStyle.Value(context.deserialize(valueProp, TextStyleValue::class.java))
        }
        val exprProp = element["expr"]
        if (exprProp != null) {
            return TextStyle.Expression(
                context.deserialize(exprProp, ExpressionTreeNode::class.java)
            )
        }
        // Reached when neither key is present, for example with an empty object {}.
        throw JsonParseException("Unrecognized TextStyle value $element")
    }
}

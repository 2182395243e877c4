/*
 * Builds a TemplateBody from a JSON object by checking which key it carries and letting the Gson
 * context deserialize the nested value as the matching variant type.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(
        element: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext?
    ): TemplateBody {
        // The context is needed because each variant's payload is deserialized through it.
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (element is JsonObject) {
            // When both keys are present, textStyle wins; each let returns from the function, so
            // the elvis chain only continues while a key is absent.
            element["textStyle"]?.let {
                return TemplateBody.TextStyle(
                    textStyleTemplate = context.deserialize(
                        it,
                        TextStyleTemplate::class.java
                    )
                )
            } ?: element["expression"]?.let {
                return TemplateBody.Expression(expr = context.deserialize(it, ExpressionTreeNode::class.java))
            } ?: throw JsonParseException("Unrecognized TemplateBody type $element")
        } else {
            // Arrays, primitives, JSON null and a missing element all end here.
            throw JsonParseException("Expected a JSON object for TemplateBody, got $element")
        }
    }
}

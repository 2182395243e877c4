/*
 * Deserializes a reference specifier from a JSON object whose recognized key, "name", "index" or
 * "call", maps to an array laid out as [value, optional flag, next specifier?]. The optional third
 * element is deserialized recursively through the context, so a whole accessor chain is rebuilt
 * from nested objects. Index values and call parameters are expression trees, also deserialized
 * through the context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class ExpressionTreeReferenceSpecifierDeserializer : JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeReferenceSpecifier {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }

        val obj = json.asJsonObject
        // Keys are tested in the order name, index, call, so the first one present wins. For
        // example, {"name": ["x", true]} yields Name("x", null, true).
        return when {
            obj.has("name") -> {
                val array = obj["name"]
                if (!array.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }
                val innerArray = array.asJsonArray
                val name = innerArray[0].asString
                val optional = innerArray[1].asBoolean
                val specifier = deserializeOptionalSpecifier(context, 2, innerArray)
                ExpressionTreeReferenceSpecifier.Name(name, specifier, optional)
            }
            obj.has("index") -> {
                val array = obj["index"]
                if (!array.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }
                val innerArray = array.asJsonArray
                val index = context.deserialize<ExpressionTreeNode>(innerArray[0], ExpressionTreeNode::class.java)
                val optional = innerArray[1].asBoolean
                val specifier = deserializeOptionalSpecifier(context, 2, innerArray)
                ExpressionTreeReferenceSpecifier.Index(index, specifier, optional)
            }
            obj.has("call") -> {
                val array = obj["call"]
                if (!array.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }
                val innerArray = array.asJsonArray
                // Element 0 must be an array of expression nodes; it is read as a Kotlin array and
                // copied into the ArrayList that Call takes.
                val parameters = ArrayList(context.deserialize<Array<ExpressionTreeNode>>(innerArray[0], Array<ExpressionTreeNode>::class.java).toList())
                val optional = innerArray[1].asBoolean
                val specifier = deserializeOptionalSpecifier(context, 2, innerArray)
                ExpressionTreeReferenceSpecifier.Call(parameters, specifier, optional)
            }
            else -> throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
        }
    }

    private fun deserializeOptionalSpecifier(context: JsonDeserializationContext, index: Int, array: JsonArray): ExpressionTreeReferenceSpecifier? {
        // A two-element array ends the chain with a null specifier; a third element, such as
        // {"index": [...]}, becomes the next step.
        return if (array.size() > index) {
            context.deserialize(array[index], ExpressionTreeReferenceSpecifier::class.java)
        } else {
            null
        }
    }
}

/*
 * Builds ExpressionTreeNode values from Gson JSON, choosing the variant by which key the object
 * holds. An "atom" object is passed back to the context as an Atom. An "operation" object must
 * hold an operator and an operands array. Its first two operands are deserialized through the
 * context as ExpressionTreeNode, so nested trees recurse through whatever adapter the context has
 * for that type.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }
        // A null json also fails here, since null is not a JsonObject.
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ExpressionTreeNode, got $json")
        }

        val obj = json.asJsonObject
        // The "atom" key is tested first, so an object with both "atom" and "operation" becomes an
        // Atom.
        return when {
            obj.has("atom") -> context.deserialize(json, ExpressionTreeNode.Atom::class.java)
            obj.has("operation") -> {
                val operation = obj["operation"]
                if (!operation.isJsonObject) {
                    throw JsonParseException("Expected a JSON object for operation")
                }
                val operationObj = operation.asJsonObject
                if (!operationObj.has("operator") || !operationObj.has("operands")) {
                    throw JsonParseException("Expected operator and operands for operation $operationObj")
                }
                val op = context.deserialize<ExpressionOperator>(operationObj["operator"], ExpressionOperator::class.java)
                val operandsJson = operationObj["operands"]
                if (!operandsJson.isJsonArray) {
                    throw JsonParseException("Expected an array of operands, got $operandsJson")
                }
                val operands = operandsJson.asJsonArray
                // Only elements 0 and 1 are read: three operands build a node from the first two
                // and ignore the third.
                if (operands.size() < 2) {
                    throw JsonParseException("Expected two operands, got $operands")
                }
                val p1 = context.deserialize<ExpressionTreeNode>(operands[0], ExpressionTreeNode::class.java)
                val p2 = context.deserialize<ExpressionTreeNode>(operands[1], ExpressionTreeNode::class.java)
                ExpressionTreeNode.Operation(op, p1, p2)
            }
            else -> throw JsonParseException("Unrecognized ExpressionTreeNode type")
        }
    }
}

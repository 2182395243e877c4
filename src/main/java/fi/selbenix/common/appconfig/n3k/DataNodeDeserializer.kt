/*
 * Checks that a context and a JSON object are present, then maps a fallbackImage key to the
 * FallbackImage variant through the context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class DataNodeDeserializer : JsonDeserializer<DataNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): DataNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for DataNode, got $json")
        }
        // fallbackImage is the only key recognized, so any other object falls through to the
        // error.
        json.get("fallbackImage")?.let {
            return DataNode.FallbackImage(context.deserialize(it, FallbackImageNode::class.java))
        }
        throw JsonParseException("Unrecognized DataNode type $json")
    }
}

/*
 * Turns a JSON object into one LayoutNode variant by looking for a known key and handing that
 * key's value to the Gson context, which deserializes it into the matching node class. Keys are
 * checked in a fixed order and the first one present wins, so the order of the checks decides the
 * variant when one object carries several keys.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import java.lang.reflect.Type

internal class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): LayoutNode {
        context ?: throw JsonParseException("Context required")

        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutNode, got $json")
        }
        // This key is checked first, so an object holding both "styling" and "text" becomes
        // StylingContent and its text value is ignored.
        json.get("styling")?.let {
            return LayoutNode.StylingContent(
                context.deserialize(
                    it,
                    StylingContentNode::class.java
                )
            )
        }
        json.get("container")?.let {
            return LayoutNode.ContainerContent(
                context.deserialize(
                    it,
                    ContainerContentNode::class.java
                )
            )
        }
        json.get("text")?.let {
            return LayoutNode.Text(context.deserialize(it, TextNode::class.java))
        }
        json.get("foreach")?.let {
            return LayoutNode.ForEach(context.deserialize(it, ForEachNode::class.java))
        }
        json.get("fragment")?.let {
            return LayoutNode.Fragment(context.deserialize(it, FragmentNode::class.java))
        }
        json.get("image")?.let {
            return LayoutNode.Image(context.deserialize(it, ImageNode::class.java))
        }
        json.get("rectangle")?.let {
            return LayoutNode.Rectangle(context.deserialize(it, RectangleNode::class.java))
        }
        // Only the presence of the key counts here, and its value, even an explicit null, is never
        // read.
        json.get("spacer")?.let {
            return LayoutNode.Spacer
        }
        json.get("video")?.let {
            return LayoutNode.Video(context.deserialize(it, VideoNode::class.java))
        }
        // Reached when none of the nine keys is present, for example with an empty object.
        throw JsonParseException("Unrecognized LayoutNode type $json")
    }
}

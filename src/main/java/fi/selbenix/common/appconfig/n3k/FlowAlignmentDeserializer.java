/*
 * Returns CENTER for a JSON object containing key "c". A null context, a non-object element, or an
 * object without "c" throws JsonParseException, with the element in the message.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class FlowAlignmentDeserializer implements JsonDeserializer<FlowAlignment> {
    @Override
    public FlowAlignment deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context required");
        } else if (jsonElement instanceof JsonObject) {
            // Only the presence of "c" is tested. Its value, even JSON null, and any other keys
            // are ignored, so {"c":0,"x":2} gives CENTER.
            if (((JsonObject) jsonElement).get("c") != null) {
                return FlowAlignment.CENTER;
            }
            throw new JsonParseException(
                    "Unrecognized FlowAlignment value " + jsonElement);
        } else {
            throw new JsonParseException(
                    "Expected a JSON object for FlowAlignment, got " + jsonElement);
        }
    }
}

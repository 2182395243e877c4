/*
 * Maps a JSON object to a ChildLayout by which key it contains. "lv" gives LINEAR_VERTICAL and
 * "fh" gives FLOW_HORIZONTAL, and the key's value is never read. A null context, a non-object
 * element, or an object with neither key throws JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ChildLayoutDeserializer implements JsonDeserializer<ChildLayout> {
    @Override
    public ChildLayout deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context required");
        } else if (jsonElement instanceof JsonObject) {
            JsonObject jsonObject = (JsonObject) jsonElement;
            // JsonObject.get returns JsonNull for a key with an explicit null value, so {"lv":
            // null} still counts as present. "lv" is checked first, so {"lv":1,"fh":1} gives
            // LINEAR_VERTICAL.
            if (jsonObject.get("lv") != null) {
                return ChildLayout.LINEAR_VERTICAL;
            }
            if (jsonObject.get("fh") != null) {
                return ChildLayout.FLOW_HORIZONTAL;
            }
            throw new JsonParseException(
                    "Unrecognized ChildLayout value " + jsonElement);
        } else {
            throw new JsonParseException(
                    "Expected a JSON object for ChildLayout, got " + jsonElement);
        }
    }
}

/*
 * A Gson adapter that converts Guid to and from a JSON string. deserialize reads the element as a
 * string and returns whatever Guid.Companion.newGuid builds from it. serialize writes
 * guid.toString() as a JsonPrimitive, or returns null for a null guid.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.selbenix.common.Guid;

import java.lang.reflect.Type;

public final class GuidParser implements JsonDeserializer<Guid>, JsonSerializer<Guid> {
    @Override
    public Guid deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {
        try {
            String guidString;
            // A null element, a null string, or a null result from newGuid each raise a plain
            // Exception. getAsString itself can also throw, for example on an object or a
            // multi-element array.
            if (jsonElement != null && (guidString = jsonElement.getAsString()) != null) {
                Guid newGuid = Guid.Companion.newGuid(guidString);
                if (newGuid != null) {
                    return newGuid;
                }
                throw new Exception("guid not valid");
            }
            throw new Exception("could not get guid string");
        } catch (Throwable throwable) {
            // rethrow passes the caught throwable on unchanged in type. Gson callers therefore see
            // the original Exception or runtime error, not a JsonParseException.
            throw rethrow(throwable);
        }
    }

    @Override
    public JsonElement serialize(
            Guid guid,
            Type type,
            JsonSerializationContext jsonSerializationContext) {
        return guid != null ? new JsonPrimitive(guid.toString()) : null;
    }

    // Rethrows any throwable, including checked exceptions, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception escapes without a throws
        // clause. The RuntimeException return type exists only so callers can write "throw
        // rethrow(...)".
        throw (T) thrown;
    }
}

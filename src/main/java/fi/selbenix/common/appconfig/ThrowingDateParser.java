/*
 * A Date deserializer that throws IllegalStateException for every input. Any Gson instance
 * registered with it fails as soon as it meets a Date field, and the message says to register
 * DateParser instead.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

public final class ThrowingDateParser implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {
        throw new IllegalStateException(
                "Register DateParser as the type adapter for Date in your Gson instance");
    }
}

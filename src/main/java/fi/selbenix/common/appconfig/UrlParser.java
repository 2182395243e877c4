/*
 * Turns a JSON string into a java.net.URL and yields null instead of failing. A null element, a
 * null string, or a null result from StringKt.ifNotNullOrBlank skips construction. A malformed
 * string is logged and also gives null.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;
import fi.selbenix.common.extensions.StringKt;

import java.lang.reflect.Type;
import java.net.URL;

public final class UrlParser implements JsonDeserializer<URL> {
    @Override
    public URL deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {
        String urlString;
        URL url = null;
        if (jsonElement != null && (urlString = jsonElement.getAsString()) != null && (urlString = StringKt.ifNotNullOrBlank(urlString)) != null) {
            try {
                url = new URL(urlString);
            } catch (Exception e) {
                Log.error(e);
            }
        }
        return url;
    }
}

/*
 * A Gson deserializer that turns a JSON string into its bytes, using Kotlin's default UTF-8
 * encoding. It returns null for numbers, booleans, objects, arrays, JSON null or absent input.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

public class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray> {
    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): ByteArray? =
        if (element?.isJsonPrimitive == true && element.asJsonPrimitive.isString) {
            element.asString.toByteArray()
        } else {
            null
        }
}

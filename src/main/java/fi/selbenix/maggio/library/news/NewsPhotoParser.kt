/*
 * Gson deserializer that builds a NewsPhoto from a JSON object. It reads the string fields through
 * parseString and applies defaults for the optional flags.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.lang.reflect.Type

class NewsPhotoParser : JsonDeserializer<NewsPhoto> {
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, ctx: JsonDeserializationContext): NewsPhoto {
        val jsonObject = json.asJsonObject
        val remoteUrl = parseString("remote_url", jsonObject)
        val caption = parseString("caption", jsonObject)
        val localName = parseString("local_name", jsonObject)
        val publisherRemoteUrl = parseString("publisher_remote_url", jsonObject)
        // An absent required_by_html counts as true, unlike scale_to_device_dimensions, which
        // defaults to false.
        val isRequiredByHtml = jsonObject.get("required_by_html")?.asBoolean ?: true
        // The analytics object is kept as its serialized JSON text and is not parsed further.
        val analyticsData = jsonObject["analytics_data"]?.toString()
        val shouldScaleToDeviceDimensions = jsonObject.get("scale_to_device_dimensions")?.asBoolean ?: false

        // remote_url is the only required field; if it is absent or not a JSON string, a plain
        // Exception is thrown.
        return NewsPhoto(
            remoteUrl ?: throw Exception("Invalid NewsArticle dict"),
            caption,
            localName,
            publisherRemoteUrl,
            isRequiredByHtml,
            analyticsData,
            shouldScaleToDeviceDimensions,
        )
    }
}

/*
 * Builds the asset list entry by entry, keeping only objects whose remote_url and local_name are
 * primitives and logging every other entry.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsAsset
import java.lang.reflect.Type

/**
 * Reads the "assets" list of an article, skipping the entries without a remote URL or a local name.
 */
class NewsAssetListDeserializer : JsonDeserializer<List<NewsAsset>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): List<NewsAsset> {
        val assets = mutableListOf<NewsAsset>()
        // A value that is not an array makes asJsonArray throw instead of giving an empty list.
        json.asJsonArray.forEach {
            // A number such as 5 is a primitive and is read as the string "5"; a nested object or
            // array counts as missing.
            val url = it.asJsonObjectOrNull()?.get("remote_url")?.takeIf { url -> url.isJsonPrimitive }?.asString
            val localName = it.asJsonObjectOrNull()?.get("local_name")?.takeIf { name -> name.isJsonPrimitive }?.asString
            if (url != null && localName != null) {
                assets.add(NewsAsset(url, localName))
            } else {
                Log.error("Skipping invalid news asset $it")
            }
        }
        return assets
    }

    private fun JsonElement.asJsonObjectOrNull() = if (isJsonObject) asJsonObject else null
}

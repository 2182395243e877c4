/*
 * Chooses the NewsItem subtype from the layout style: "ad" gives NewsBannerAd and any other value
 * gives NewsArticle, each deserialized through the Gson context. Input that is not an object, or
 * that lacks both style keys, fails through error, which throws IllegalStateException.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.lang.reflect.Type

class NewsItemTypeDeserializer : JsonDeserializer<NewsItem> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NewsItem {
        if (!json.isJsonObject) {
            error("Not a json object.")
        }
        if (!hasLayoutStyle(json)) {
            error("Wrong format for NewsItem object, \"list_layout_style\" is mandatory.")
        }
        // For example, {"layout":"ad"} becomes a banner ad, but
        // {"list_layout_style":"big","layout":"ad"} becomes an article, because list_layout_style
        // is checked first.
        if (layoutStyle(json.asJsonObject) == "ad") {
            return context.deserialize(json, NewsBannerAd::class.java)
        }
        return context.deserialize(json, NewsArticle::class.java)
    }

    private fun hasLayoutStyle(json: JsonElement) = json.asJsonObject.has("list_layout_style") || json.asJsonObject.has("layout")

    private fun layoutStyle(json: JsonObject): String {
        return if (json.has("list_layout_style")) {
            json["list_layout_style"].asString
        } else if (json.has("layout")) {
            json["layout"].asString
        } else {
            // The hasLayoutStyle check in deserialize stops this branch from being reached.
            error("does not contain layout style")
        }
    }
}

/*
 * Turns a JSON array into a list of NewsItem by deserializing each element through the Gson
 * context, and logs and drops any element that fails, so one bad item does not fail the whole
 * list.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type

class NewsItemTypeArrayDeserializer : JsonDeserializer<List<NewsItem>> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): List<NewsItem> {
        val newsItemList = mutableListOf<NewsItem>()
        // Only failures of single elements are caught; an input that is not an array throws from
        // asJsonArray out of this method.
        json.asJsonArray.forEach {
            try {
                // The !! turns a null result into an exception, so null elements are skipped as
                // well.
                newsItemList.add(context.deserialize<NewsItem>(it, NewsItem::class.java)!!)
            } catch (exception: Exception) {
                Log.error("Skipping invalid news item $it - $exception")
            }
        }
        return newsItemList
    }
}

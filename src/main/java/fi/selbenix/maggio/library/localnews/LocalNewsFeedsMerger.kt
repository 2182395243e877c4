/*
 * Merges several feed JSON strings by running a script-supplied JavaScript function named merge.
 * The "articles" array of each feed is pulled out with Jackson, and the lists are embedded in a
 * script. That script calls merge(feeds) and stringifies the result as { "articles": ... }.
 */
package fi.selbenix.maggio.library.localnews

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray
import fi.selbenix.common.javascript.JavaScriptEngine

class LocalNewsFeedsMerger(private val functionProvider: () -> String?) {

    @SuppressWarnings("unchecked")
    fun merge(feeds: List<String>): String? {
        // Returns null for an empty input or when the provider has no script.
        if (feeds.isEmpty()) {
            return null
        }
        val mergeFunction = functionProvider() ?: return null

        val javaScriptEngine = JavaScriptEngine()
        // Feeds that fail to parse are logged and dropped. Feeds with no "articles" list are
        // dropped silently, so one bad feed does not stop the merge.
        val jsonWrapperArray = AnalyticsJsonWrapperArray(feeds.mapNotNull {
            val mapper = ObjectMapper()
            var feedMap: Map<String, Any>? = null
            try {
                feedMap = mapper.readValue(it, HashMap<String, Any>()::class.java) as? Map<String, Any>
            } catch (t: Throwable) {
                Log.warn(t)
            }
            val articles = feedMap?.get("articles") as? List<Any>
            articles
        })
        val code = """
            $mergeFunction

            var feeds = $jsonWrapperArray

            var mergedFeed = { "articles" : merge(feeds) }

            JSON.stringify(mergedFeed)
        
        """
        // A script error or a non-string result, where the cast fails, is logged and yields null;
        // the engine is closed on both paths.
        val result = try {
            javaScriptEngine.evaluate(code) as String
        } catch (e: Exception) {
            Log.error(e)
            javaScriptEngine.close()
            return null
        }
        javaScriptEngine.close()

        // Blank output, or the text "undefined" or "null", counts as a failed merge.
        return if (result != "undefined" && result != "null" && result.isNotBlank()) {
            result
        } else
            null
    }
}

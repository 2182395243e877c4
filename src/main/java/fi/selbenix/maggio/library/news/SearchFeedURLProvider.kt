/*
 * Builds a search feed URL by putting the URL-encoded query in place of every {{query}}
 * placeholder in the template.
 */
package fi.selbenix.maggio.library.news

import java.net.URLEncoder

private const val QUERY_TEMPLATE_STRING = "{{query}}"

internal class SearchFeedURLProvider(private val urlTemplate: String) {
    fun getUrl(queryContent: String): String {
        // Form encoding, so a space becomes + and & becomes %26.
        val escapedQuery = URLEncoder.encode(queryContent, "utf-8")
        return urlTemplate.replace(QUERY_TEMPLATE_STRING, escapedQuery)
    }
}

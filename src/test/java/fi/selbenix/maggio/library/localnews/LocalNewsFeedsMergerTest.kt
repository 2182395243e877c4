/*
 * Checks that LocalNewsFeedsMerger runs a JavaScript merge function, taken from its supplier, over
 * the articles arrays of several feed JSON strings. It expects back a JSON object whose articles
 * are the function's result, or null when there are no feeds or no function.
 */
package fi.selbenix.maggio.library.localnews

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalNewsFeedsMergerTest {
    /**
     * ISO timestamps of one format sort as strings in time order, so comparing b to a puts the
     * newest article first.
     */
    private val mergeFunction = """
        function merge(feeds) {
            var all = [];
            feeds.forEach(function (articles) { all = all.concat(articles); });
            return all.sort(function (a, b) { return b.date.localeCompare(a.date); });
        }
    """.trimIndent()

    @Test
    fun articlesOfTheChosenFeedsAreMergedByTheMergeFunction() {
        val north = """{"articles": [{"publisher_id": "n1", "date": "2024-05-01T08:00:00Z"}]}"""
        val south = """{"articles": [{"publisher_id": "s1", "date": "2024-05-02T08:00:00Z"},
                                     {"publisher_id": "s2", "date": "2024-04-30T08:00:00Z"}]}"""

        val merged = JSONObject(LocalNewsFeedsMerger { mergeFunction }.merge(listOf(north, south))!!)

        val ids = merged.getJSONArray("articles").let { articles ->
            List(articles.length()) { articles.getJSONObject(it).getString("publisher_id") }
        }
        // The dates 05-02, 05-01 and 04-30 give s1, n1, s2, interleaving the two feeds.
        assertEquals(listOf("s1", "n1", "s2"), ids)
    }

    @Test
    fun nothingIsMergedWithoutFeedsOrMergeFunction() {
        assertNull(LocalNewsFeedsMerger { mergeFunction }.merge(emptyList()))
        assertNull(LocalNewsFeedsMerger { null }.merge(listOf("""{"articles": []}""")))
    }
}

/*
 * Runs FeedTransformer against a script that defines filter and filterArticle. transform must call
 * filter with the feed identifier, the context map and shared state, and transformArticle must
 * call filterArticle. The feed text must come back unchanged when the identifier is null, when
 * filter throws, or when the script has no filter at all. Every test builds a fresh transformer
 * over the same context and sharedState.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedTransformerTest {
    private val feed = """
        {"articles": [
            {"publisher_id": "a1", "title": "Derby tonight", "section_id": "sports", "list_layout_style": "normal"},
            {"publisher_id": "a2", "title": "Budget passed", "section_id": "politics", "list_layout_style": "normal"}
        ]}
    """.trimIndent()

    /**
     * filter keeps the articles whose section_id equals the identifier, puts context.edition into
     * the first survivor's kicker, and records the identifier in shared state under last_filtered.
     * filterArticle upper-cases the title and appends the edition.
     */
    private val script = """
        function filter(identifier, feed, context) {
            feed.articles = feed.articles.filter(function (article) { return article.section_id == identifier; });
            feed.articles[0].kicker = context.edition;
            sharedState.setString("last_filtered", identifier);
            return feed;
        }
        function filterArticle(article, context) {
            article.title = article.title.toUpperCase() + " / " + context.edition;
            return article;
        }
    """.trimIndent()

    private val sharedState = SharedStateStorage()
    /**
     * The script reads this map's "edition" entry as context.edition.
     */
    private val context = AnalyticsContextProvider { mapOf<String, Any>("edition" to "morning") }

    @Test
    fun filterKeepsTheArticlesOfTheFeedIdentifierAndSeesContextAndSharedState() {
        val transformed = JSONObject(FeedTransformer(script, context, sharedState).transform(feed, "sports"))

        val articles = transformed.getJSONArray("articles")
        assertEquals(1, articles.length())
        assertEquals("a1", articles.getJSONObject(0).getString("publisher_id"))
        assertEquals("morning", articles.getJSONObject(0).getString("kicker"))
        // Shared state holds bytes, so the stored value is decoded as UTF-8 before comparing.
        assertEquals("sports", sharedState.get("last_filtered")?.toString(Charsets.UTF_8))
    }

    @Test
    fun filterArticleTransformsASingleArticle() {
        val article = """{"publisher_id": "a1", "title": "Derby tonight"}"""

        val transformed = JSONObject(FeedTransformer(script, context, sharedState).transformArticle(article))

        // "Derby tonight" becomes "DERBY TONIGHT", then " / " and the edition "morning" are
        // appended.
        assertEquals("DERBY TONIGHT / morning", transformed.getString("title"))
    }

    @Test
    fun feedIsLeftAsItIsWithoutIdentifierOrWhenTheScriptFails() {
        // These compare raw strings, so each result must be the very text passed in, not merely
        // equal JSON.
        assertEquals(feed, FeedTransformer(script, context, sharedState).transform(feed, null))
        assertEquals(feed, FeedTransformer("function filter() { throw 'broken'; }", context, sharedState).transform(feed, "sports"))
        assertEquals(feed, FeedTransformer("var unrelated = 1;", context, sharedState).transform(feed, "sports"))
    }
}

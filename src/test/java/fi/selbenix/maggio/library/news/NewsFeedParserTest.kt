/*
 * Parses a feed holding a section name, an article with a child, an ad, an item without a layout
 * and an article laid out "none". Items without a layout are dropped. Articles and ads stay in
 * items, and visibleItems leaves out the "none" article. An article lacking publisher_id takes its
 * id from the lambda passed to parseNewsFeed, and contentHash is derived from the raw JSON text.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.math.BigInteger
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsFeedParserTest {
    private val feedJson = """
        {"section": {"name": "Front"},
         "articles": [
            {"publisher_id": "p1", "title": "Lead story", "layout": "big", "video_url": "https://video.example/1.m3u8",
             "children": [{"publisher_id": "c1", "title": "Related", "list_layout_style": "small"}]},
            {"layout": "ad", "ad_provider": "richie", "ad_data": {"slot": "top"}, "id": "0b5e8f0e-3c9a-4c37-9d7a-6f1a5a0d2c11"},
            {"title": "Without a layout"},
            {"title": "Hidden from the list", "layout": "none"}
         ]}
    """.trimIndent()

    @Test
    fun feedItemsAreArticlesAndAdsWithIndexesAndIdsAndInvalidItemsAreSkipped() {
        // The lambda supplies the publisher id for any article that has none, here the hidden one.
        val feed = NewsFeedParser.parseNewsFeed(feedJson) { "generated-id" }

        assertEquals("Front", feed.section?.name)
        assertEquals(3, feed.items?.size)
        val (lead, hidden) = feed.articles!!
        assertEquals("p1", lead.publisherId)
        assertEquals("https://video.example/1.m3u8", lead.rawValues?.get("video_url"))
        assertEquals(listOf("c1"), lead.children?.map { it.publisherId })
        // Every feed item takes an index in feed order, children after their parent.
        assertEquals(listOf(0, 1, 3), listOf(lead.originalIndex, lead.children!![0].originalIndex, hidden.originalIndex))
        assertEquals("generated-id", hidden.publisherId)

        val ad = feed.bannerAds!!.single()
        assertEquals("""{"slot":"top"}""", ad.adData)
        // The layout "none" article stays in articles but not in visibleItems.
        assertEquals(listOf(lead, ad), feed.visibleItems)
        // contentHash is the MD5 of the raw text as lowercase hex. It is padded to 32 characters
        // because BigInteger drops leading zeros.
        assertEquals(BigInteger(1, MessageDigest.getInstance("MD5").digest(feedJson.toByteArray())).toString(16).padStart(32, '0'), feed.contentHash)
    }

    @Test
    fun aFeedWithoutArticlesIsAnEmptySectionNotAFailure() {
        // With no id lambda passed, an empty articles array still yields empty lists rather than
        // null.
        val feed = NewsFeedParser.parseNewsFeed("""{"articles": []}""")

        assertEquals(emptyList<NewsItem>(), feed.items)
        assertEquals(emptyList<NewsBannerAd>(), feed.bannerAds)
    }
}

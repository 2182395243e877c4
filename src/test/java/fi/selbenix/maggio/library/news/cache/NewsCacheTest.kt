/*
 * Exercises NewsCache against an in-memory database whose clock the tests can move forward. Each
 * test saves articles and assets, optionally advances now, and then checks what reads, asset
 * lookups or deletions return.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.net.URL
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NewsCacheTest {
    private val section = URL("https://feeds.example/section/front")
    private val first = NewsArticleIdentification("first", "hash-1")
    private val second = NewsArticleIdentification("second", "hash-2")

    /**
     * Mutable so a test can advance time, because the clock lambda reads it on each call.
     */
    private var now = Date(1_700_000_000_000)
    private lateinit var cache: NewsCache

    @Before
    fun setUp() {
        cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.Memory), clock = { now })
        // Every test calls create() on the fresh cache before saving anything.
        cache.create()
    }

    @Test
    fun articleKeptForOfflineIsReadBackByIdAndAsLatestVersionOfItsPublisherId() = runBlocking {
        cache.keepArticleForOffline(first, section, "version 1".toByteArray())
        now = Date(now.time + 60_000)
        // This has the same publisher id as first but a different hash, and is saved a minute
        // later, so it counts as the newer version.
        val newer = NewsArticleIdentification("first", "hash-1b")
        cache.keepArticleForOffline(newer, section, "version 2".toByteArray())

        assertArrayEquals("version 1".toByteArray(), cache.readArticle(first)?.data)
        // An identification with only the publisher id resolves to the most recently kept version,
        // here version 2.
        assertArrayEquals("version 2".toByteArray(), cache.readArticle(NewsArticleIdentification("first"))?.data)
        assertTrue(cache.containsArticle(first))
        assertFalse(cache.containsArticle(second))
        assertNull(cache.readArticle(second))
    }

    @Test
    fun largestAssetIgnoringQueryParametersPicksTheBiggestSizedVariant() = runBlocking {
        cache.keepArticleForOffline(first, section, "article".toByteArray())
        val small = URL("https://images.example/photo.jpg?width=100")
        val large = URL("https://images.example/photo.jpg?width=800")
        val unsized = URL("https://images.example/photo.jpg?original")
        cache.saveAsset(first, small, "image/jpeg", IntSize(100, 50), byteArrayOf(1))
        cache.saveAsset(first, large, "image/jpeg", IntSize(800, 400), byteArrayOf(2))
        // The unsized variant is saved too, and the lookup below is expected to pass over it for
        // the 800x400 one.
        cache.saveAsset(first, unsized, "image/jpeg", null, byteArrayOf(3))

        val exact = cache.asset(small)!!
        assertArrayEquals(byteArrayOf(1), exact.data)
        assertEquals(100, exact.size!!.width)

        // None of the saved URLs has width=320, so only the part before the query is matched, and
        // the biggest size is expected.
        val largest = cache.largestAssetIgnoringQueryParameters(URL("https://images.example/photo.jpg?width=320"))!!
        assertArrayEquals(byteArrayOf(2), largest.data)
        assertEquals("image/jpeg", largest.contentType)
    }

    @Test
    fun articlesLeavingTheSectionAreDeletedWithTheirAssetsOnceOlderThanFiveMinutes() = runBlocking {
        val photo = URL("https://images.example/second.jpg")
        cache.keepArticleForOffline(first, section, "first".toByteArray())
        cache.keepArticleForOffline(second, section, "second".toByteArray())
        cache.saveAsset(second, photo, "image/jpeg", IntSize(10, 10), byteArrayOf(9))

        // The section now has only the first article; the second one was saved just now and stays for a while.
        cache.unmarkOffline(section, listOf(first))
        // This runs at the same instant the second article was saved, so that article is still too
        // young to delete.
        cache.deleteOrphanedArticles()
        assertTrue(cache.containsArticle(second))

        // 301 seconds is just over the five-minute limit, so the next cleanup removes the orphan
        // and its asset.
        now = Date(now.time + 301_000)
        cache.deleteOrphanedArticles()
        assertFalse(cache.containsArticle(second))
        assertNull(cache.asset(photo))
        assertTrue(cache.containsArticle(first))

        // deleteAll also removes the article that the section still lists.
        cache.deleteAll()
        assertFalse(cache.containsArticle(first))
    }
}

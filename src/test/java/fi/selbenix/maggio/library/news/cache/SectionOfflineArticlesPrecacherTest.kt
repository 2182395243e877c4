/*
 * Runs the section precacher end to end against a local StandInServer and a NewsCache built anew
 * for each test. The server serves one article with a CSS asset and answers 404 for a second
 * article. The precacher's progress flow is collected on an IO coroutine while the main looper is
 * pumped. The test then checks the progress reports and what the cache holds. setUp starts the
 * server before each test, and tearDown stops it.
 */
package fi.selbenix.maggio.library.news.cache

import android.app.Application
import android.os.Looper
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingConnectionProvider
import fi.selbenix.standin.StandInServer
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Offline precaching of a section: each article downloaded from the remote articles URL is kept in the news cache
 * for the section with its assets, and an article the server doesn't have is counted as failed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionOfflineArticlesPrecacherTest {
    private val server = StandInServer()
    private val section = URL("https://feeds.example/section/front")
    private lateinit var cache: NewsCache

    @Before
    fun setUp() {
        server.begin()
        cache = NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.Memory))
        cache.create()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun articlesAndTheirAssetsAreKeptForOfflineAndAMissingArticleFails() {
        val asset = server.baseUrl() + "/assets/a1.css"
        // The asset's remote_url points back at this server, so precaching a1 must also fetch
        // /assets/a1.css.
        val article = """{"id": "a1", "publisher_id": "a1", "title": "First", "assets": [{"remote_url": "$asset", "local_name": "a1.css"}]}"""
        server.put("/articles/a1", "application/json", article)
        server.put("/assets/a1.css", "text/css", "p { color: red; }")
        // A 404 with an empty body makes a2 the article expected to fail.
        server.put("/articles/a2", 404, "text/plain", ByteArray(0), emptyMap())
        // The articles base URL ends with a slash, matching the /articles/<id> paths served above.
        val networking = NewsNetworking(
            object : NewsNetworkingConnectionProvider {
                override fun openConnection(url: URL) = url.openConnection()
            },
            null, URL(server.baseUrl() + "/articles/"), null, { it },
        )
        val first = NewsArticleIdentification("a1")
        val precacher = SectionOfflineArticlesPrecacher(
            RuntimeEnvironment.getApplication(), listOf(first, NewsArticleIdentification("a2")), cache, networking, section,
        )

        @Suppress("OPT_IN_USAGE")
        val progress = GlobalScope.async(Dispatchers.IO) { precacher.run().toList() }
        while (!progress.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val all = runBlocking { progress.await() }

        // one finished progress, the last, after every article
        assertEquals(listOf(SectionOfflineArticlesPrecacher.Progress(completed = 1, failed = 1, finished = true, remaining = 0)),
            all.filter { it.finished })
        // The finished report must be the last element, so no progress is emitted after finishing.
        assertEquals(all.last(), all.single { it.finished })
        runBlocking {
            // The cached article bytes equal the served JSON exactly.
            assertArrayEquals(article.toByteArray(), cache.readArticle(first)?.data)
            assertArrayEquals("p { color: red; }".toByteArray(), cache.asset(URL(asset))?.data)
            // The failed article leaves no cache entry.
            assertNull(cache.readArticle(NewsArticleIdentification("a2")))
        }
    }
}

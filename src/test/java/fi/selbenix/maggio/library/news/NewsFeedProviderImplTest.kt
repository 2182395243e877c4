/*
 * Wires NewsFeedProviderImpl as in production: a NewsFeedDownloader fetches the section into
 * memory through a URLDownloadQueue, runs the transformer, and writes a NewsFeedCache file under
 * the app cache directory. The test serves a feed and reads the first provider's update. It then
 * serves an error and builds a second provider over the same cache file, expecting the cached,
 * already-filtered feed. tearDown cancels the coroutine scope, disposes the subscriptions and then
 * stops the server.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.waitOnMainLooper
import android.app.Application
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.standin.StandInServer
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.net.URL
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A section feed as NewsFeedProviderFactory puts it together: downloaded, transformed by the feed script,
 * kept in the feed cache, and the cached copy given when the server fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsFeedProviderImplTest {
    private val server = StandInServer()
    private val scope = MainScope()
    private val disposeBag = CompositeDisposable()
    /**
     * One queue serves both providers built in the test.
     */
    private val queue = URLDownloadQueue("news feeds", RuntimeEnvironment.getApplication())
    /**
     * Both providers use this same path, which is how the second provider finds what the first one
     * cached.
     */
    private val cacheFile = File(RuntimeEnvironment.getApplication().cacheDir, "front/feed_cache")
    /**
     * filter ignores the identifier and keeps articles whose hidden field is missing or falsy, so
     * p2 is dropped.
     */
    private val transformer = FeedTransformer(
        """function filter(id, feed) { feed.articles = feed.articles.filter(function (a) { return !a.hidden; }); return feed; }""",
        AnalyticsContextProvider { emptyMap() },
        SharedStateStorage(),
    )

    @Before
    fun setUp() {
        server.begin()
    }

    @After
    fun tearDown() {
        scope.cancel()
        disposeBag.dispose()
        server.stop()
    }

    /**
     * Every call builds a fresh download, cache and provider. The trailing lambda receives the
     * provider's listener and builds the downloader that reports to it.
     */
    private fun provider(): NewsFeedProviderImpl {
        val url = server.baseUrl() + "/sections/front.json"
        val download = queue.getUrlDownloadFactory().downloadToMemory(URL(url))
        val cache = NewsFeedCache(url, cacheFile.absolutePath, ExecutorPool.fsExecutor, transformer, url)
        return NewsFeedProviderImpl(url, false, false, { false }, { true }) { listener ->
            NewsFeedDownloader(
                queue, download, cache, listener, null, UiThreadExecutor, transformer, url,
                ExecutorPool.cpuExecutor, ExecutorPool.fsExecutor, disposeBag, scope,
            ) { null }
        }
    }

    private fun awaitOnMainLooper(condition: () -> Boolean) = waitOnMainLooper(20_000, condition)

    /**
     * The listener is added before update() is called, so the first delivered feed is recorded.
     * The returned list fills as updates arrive, null feeds included.
     */
    private fun updates(provider: NewsFeedProviderImpl): MutableList<NewsFeed?> {
        val feeds = mutableListOf<NewsFeed?>()
        provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
            override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                feeds.add(feed)
            }
        })
        return feeds
    }

    @Test
    fun aDownloadedFeedIsTransformedAndCachedAndTheCacheServesWhenTheServerFails() {
        server.put(
            "/sections/front.json",
            "application/json",
            """{"articles": [{"publisher_id": "p1", "layout": "big"}, {"publisher_id": "p2", "layout": "big", "hidden": true}]}""",
        )
        val first = provider()
        val firstUpdates = updates(first)
        first.update()
        awaitOnMainLooper { firstUpdates.isNotEmpty() }
        assertEquals(listOf("p1"), first.feed?.articles?.map { it.publisherId })
        // Each article remembers the URL of the feed it came from.
        assertEquals(server.baseUrl() + "/sections/front.json", first.feed?.articles?.single()?.sourceFeedUrl)

        // From now on the feed answers with status 500, an empty body and no extra headers.
        server.put("/sections/front.json", 500, "text/plain", ByteArray(0), emptyMap())
        val second = provider()
        val secondUpdates = updates(second)
        second.update()
        // Waiting for the second request as well as an update means the update checked comes after
        // the failed download.
        awaitOnMainLooper { server.received("/sections/front.json").size == 2 && secondUpdates.isNotEmpty() }
        // p2 is still absent, so the copy served from the cache is the transformed one.
        assertEquals(listOf("p1"), secondUpdates.last()?.articles?.map { it.publisherId })
    }
}

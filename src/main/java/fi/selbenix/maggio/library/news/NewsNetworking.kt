/*
 * Fetches news articles and their assets from three sources in turn: a short-lived in-memory
 * cache, the optional NewsCache, and then the network through the injected connection provider.
 * Downloaded bodies are buffered whole in memory. Articles are optionally transformed, then parsed
 * both into a typed feed article and into loose nested maps. articleFeedArticle shares one pending
 * Single per article URL among callers, and each of the two caches is guarded by its own
 * ReentrantLock. Asset lookups resolve a local path against an article's assets or photo galleries
 * and report the outcome as a NewsNetworkingResult.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.SystemClock
import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.runBlockingWithOuterScope
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.news.cache.NewsCache
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.chromium.net.CronetEngine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Copies in 8 KiB chunks. The finally block flushes and closes both streams even when a read or
 * write throws, so neither stream can be reused afterwards.
 */
internal fun InputStream.download(stream: OutputStream) = try {
    val buffer = ByteArray(8 * 1024)

    var bytesCopied: Int
    // Only -1 ends the loop; a read of zero bytes writes nothing and loops again.
    while (read(buffer).also { bytesCopied = it } != -1) {
        stream.write(buffer, 0, bytesCopied)
    }
} finally {
    stream.flush()
    stream.close()
    close()
}

/**
 * Array elements that are JSON null stay as null entries, unlike object values, which are dropped.
 */
private fun parseArticleArray(array: JSONArray): List<Any?> = buildList {
    for (i in 0 until array.length()) {
        val value = array.get(i)
        add(parseArticleValue(value))
    }
}

/**
 * A top-level value that is not an object, such as an array or a number, is logged and yields an
 * empty map. Malformed text makes JSONTokener throw JSONException to the caller.
 */
internal fun parseArticleFields(fieldsString: String): Map<String, Any> {
    val value = JSONTokener(fieldsString).nextValue()
    return if (value is JSONObject) {
        parseArticleObject(value)
    } else {
        Log.error("Failed to parse article value")
        emptyMap()
    }
}

/**
 * Keys whose value is null are omitted, so {"a":null,"b":1} becomes {b=1}.
 */
private fun parseArticleObject(`object`: JSONObject): Map<String, Any> = buildMap {
    for (key in `object`.keys()) {
        val value = `object`.get(key)
        val parsed = parseArticleValue(value)
        if (parsed != null) {
            this[key] = parsed
        }
    }
}

/**
 * Nested objects and arrays recurse, and every other value is returned as org.json produced it.
 */
private fun parseArticleValue(value: Any): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONObject -> parseArticleObject(value)
    is JSONArray -> parseArticleArray(value)
    else -> value
}

class NewsNetworking internal constructor(
    private val connectionProvider: NewsNetworkingConnectionProvider,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseURL: URL,
    private val newsCache: NewsCache?,
    private val scaledUrlProvider: (String) -> String,
) {
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Holds only articles that have a content hash, since the key needs one. Entries expire after
     * 10 seconds and the cache is trimmed to 100 entries.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()

    /**
     * Maps an article URL to its pending fetch so concurrent callers share one request. A plain
     * LinkedHashMap is not thread-safe, hence the lock.
     */
    private val singleCache: MutableMap<String, Single<NewsNetworkingArticleData>> = LinkedHashMap()
    private val singleCacheLock = ReentrantLock()

    fun articleFeedArticle(sectionFeedArticle: NewsArticle): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(sectionFeedArticle.publisherId, sectionFeedArticle.contentHash)
    }

    fun articleFeedArticle(articleId: NewsArticleIdentification): Single<NewsNetworkingArticleData> {
        return articleFeedArticle(articleId.publisherId, articleId.contentHash)
    }

    /**
     * The key is the full article URL, so a null contentHash produces a key without the query
     * parameter, distinct from any hashed key.
     */
    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsNetworkingArticleData> {
        singleCacheLock.withLock {
            val key = urlForArticle(publisherId, contentHash)

            singleCache[key]?.apply {
                return this
            }

            // Runs fetchArticle on the computation scheduler and turns a null result into an error
            // that names the URL.
            val single = Singles.fromClosure<NewsNetworkingArticleData> { fulfill, reject ->
                val data = fetchArticle(publisherId, contentHash)
                if (data != null) {
                    fulfill(data)
                } else {
                    reject(Exception("Article $publisherId/$contentHash not found at $key"))
                }
            }.map { it!! }.doOnEvent(doOnEvent@{ _, _ ->
                singleCacheLock.withLock {
                    // doOnEvent fires on both success and error, so a finished fetch leaves the
                    // map and the next call starts a new one.
                    singleCache.remove(key)
                }
            }).subscribeOn(Schedulers.computation())
                .observeOn(UiScheduler.scheduler)

            // Storing while still holding the lock stops a second caller from creating a duplicate
            // between the lookup and the store.
            singleCache[key] = single
            return single
        }
    }

    /**
     * Timestamps use uptimeMillis, which is monotonic and unaffected by wall-clock changes. The
     * size limit is applied after each store.
     */
    private fun cache(data: NewsNetworkingArticleData, contentHash: String) {
        articleCacheLock.withLock {
            articleCache.store(
                ArticleCache.CacheKey(data.article.publisherId, contentHash),
                ArticleCache.CachedArticle(SystemClock.uptimeMillis(), data),
            )
            articleCache.limitSize(100)
        }
    }

    @Throws(IOException::class)
    private fun connectionFromArticle(publisherId: String, contentHash:
    String?): HttpURLConnection {
        // Built by urlForArticle, the same string articleFeedArticle uses as its key.
        val articleURL = URL(urlForArticle(publisherId, contentHash))
        return connectionFromUrl(articleURL)
    }

    private fun connectionFromUrl(url: URL): HttpURLConnection {
        // The cast expects an HttpURLConnection; anything else throws ClassCastException, which
        // the callers' generic catch turns into an error result.
        val connection = connectionProvider.openConnection(url) as HttpURLConnection
        connection.useCaches = true
        // Connects eagerly, so an IOException reaches the caller's catch before the status code is
        // read.
        connection.connect()
        return connection
    }

    @Throws(JSONException::class)
    private fun downloadArticle(inputStream: InputStream): NewsNetworkingArticleData {
        val output = ByteArrayOutputStream()
        inputStream.download(output)
        // Parses only after the whole body has been buffered.
        return parseArticle(output.toByteArray())
    }

    /**
     * Shared lookup order for HTML and asset requests: memory cache, then NewsCache, then network.
     * block is applied to the first data found.
     */
    private fun fetchArticleContent(
        publisherId: String,
        contentHash: String?,
        block: (NewsNetworkingArticleData) -> NewsNetworkingResult
    ): NewsNetworkingResult {
        findCached(publisherId, contentHash)
            ?.let { cached ->
                return block(cached)
            }

        // The NewsCache read blocks the calling thread; a null result or an absent cache falls
        // through to the network.
        newsCache?.let {
            runBlockingWithOuterScope(
                NewsNetworkingFetchArticleContentClosure2x1(it, publisherId, contentHash, this@NewsNetworking)
            )
        }?.let {
            return block(it)
        }

        try {
            val connection = connectionFromArticle(publisherId, contentHash)

            val responseCode = connection.responseCode
            // Any status of 300 or above, redirects included, counts as an error; for example 304
            // becomes HttpError(304).
            if (responseCode >= 300) {
                connection.disconnect()
                return NewsNetworkingResult.HttpError(responseCode)
            }

            val articleData = downloadArticle(connection.inputStream)
            // A null hash cannot form a cache key, so such articles are not cached in memory.
            if (contentHash != null) {
                cache(articleData, contentHash)
            }

            return block(articleData)
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // The catch also covers block, so an exception while building the result is logged and
            // reported as DownloadError.
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }
    }

    private fun findCached(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        // With no hash there is no key, so the memory cache is skipped.
        if (contentHash == null) {
            return null
        }

        articleCacheLock.withLock {
            // In-memory entries are kept for at most 10 seconds
            articleCache.removeArticlesOlderThan(10000L, SystemClock.uptimeMillis())
            // Eviction runs before the lookup, so an entry stored at uptime 5,000 ms is not
            // returned to a lookup at 20,000 ms.
            articleCache.article(ArticleCache.CacheKey(publisherId, contentHash))?.let {
                return it.article
            }
        }
        return null
    }

    @Throws(JSONException::class)
    internal fun parseArticle(rawData: ByteArray): NewsNetworkingArticleData {
        // The transformer may replace the text, but the returned data keeps the original rawData
        // bytes, not the transformed text.
        var jsonString = rawData.toString(StandardCharsets.UTF_8)

        feedTransformer?.transformArticle(jsonString)?.let { transformedString ->
            jsonString = transformedString
        }

        // The same text is parsed twice: into typed fields through Gson, and into untyped
        // rawValues.
        val feedArticle = NewsFeedParser.singleArticleGson().fromJson(jsonString, NewsArticleFeedArticle::class.java)
        feedArticle.rawValues = parseArticleFields(jsonString)
        return NewsNetworkingArticleData(feedArticle, rawData)
    }

    /**
     * appendEncodedPath adds publisherId without encoding it. A base of .../articles with id p1
     * and hash x gives .../articles/p1?content_hash=x.
     */
    private fun urlForArticle(publisherId: String, contentHash: String?): String {
        val builder =
            Uri.parse(remoteArticlesDownloadBaseURL.toExternalForm()).buildUpon()

        builder.appendEncodedPath(publisherId)
        contentHash?.let {
            builder.appendQueryParameter("content_hash", it)
        }

        return builder.build().toString()
    }

    /**
     * Same lookup order as fetchArticleContent, but it returns the data or null. A failed network
     * fetch is logged and gives null.
     */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsNetworkingArticleData? {
        findCached(publisherId, contentHash)?.let {
            return it
        }

        newsCache?.let {
            runBlockingWithOuterScope {
                try {
                    it.readArticle(NewsArticleIdentification(publisherId, contentHash))?.let { asset ->
                        parseArticle(asset.data)
                    }
                } catch (e: Throwable) {
                    // An unreadable or unparsable cached copy is ignored, so the network is tried
                    // next.
                    null
                }
            }
        }?.let {
            return it
        }

        try {
            val connection = connectionFromArticle(publisherId, contentHash)

            if (connection.responseCode >= 300) {
                connection.disconnect()
                return null
            }

            val inputStream = connection.inputStream
            val downloadedArticle = downloadArticle(inputStream)
            if (contentHash != null) {
                cache(downloadedArticle, contentHash)
            }
            return downloadedArticle
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            Log.error(e)
            return null
        }
    }

    fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { article ->
            fetchArticleAsset(article.article, path)
        }
    }

    /**
     * Assets are searched before gallery photos, and the first localName equal to path wins. The
     * return inside also exits the function, and no match gives ContentError. The MIME type is
     * derived from path.
     */
    fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult {
        return try {
            article.assets?.find { it.localName == path }?.also { asset ->
                val assetURL = URL(asset.url)
                return fetchAsset(assetURL, mimeType(path, mimeTypeMap))
            }
            // Photos whose canScale flag is set are fetched from the URL that scaledUrlProvider
            // returns.
            article.photoGalleries?.flatten()?.find { it.localName == path }?.also { photo ->
                val url = URL(if (photo.canScale) scaledUrlProvider(photo.url) else photo.url)
                return fetchAsset(url, mimeType(path, mimeTypeMap))
            }

            NewsNetworkingResult.ContentError
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            Log.error(e)
            NewsNetworkingResult.DownloadError(e)
        }
    }

    fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult {
        // Missing HTML gives ContentError; Kotlin's toByteArray encodes as UTF-8 by default.
        return fetchArticleContent(publisherId, contentHash) { article ->
            article.article.contentHTMLDocument?.let { html ->
                NewsNetworkingResult.Ok(ByteArrayInputStream(html.toByteArray()), "text/html")
            } ?: NewsNetworkingResult.ContentError
        }
    }

    fun fetchAsset(url: String): NewsNetworkingResult {
        // A malformed url throws here, outside any catch, so the caller receives the exception.
        val assetURL = URL(url)
        return fetchAsset(assetURL, mimeType(url, mimeTypeMap))
    }

    /**
     * The returned MIME type is always the one passed in, whether the bytes come from NewsCache or
     * from the network.
     */
    private fun fetchAsset(url: URL, mimeType: String): NewsNetworkingResult {
        newsCache?.let {
            runBlockingWithOuterScope(NewsNetworkingFetchAssetClosure1x1(it, url))
        }?.let { asset ->
            return NewsNetworkingResult.Ok(ByteArrayInputStream(asset.data), mimeType)
        }

        try {
            val connection = connectionFromUrl(url)

            val responseCode = connection.responseCode
            if (responseCode >= 300) {
                connection.disconnect()
                return NewsNetworkingResult.HttpError(responseCode)
            }

            val output = ByteArrayOutputStream()
            connection.inputStream.download(output)
            return NewsNetworkingResult.Ok(ByteArrayInputStream(output.toByteArray()), mimeType)
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }
    }

    /**
     * Adapts CronetEngine's URL-connection API to the connection provider interface.
     */
    internal class CronetConnectionProvider(private val cronetEngine: CronetEngine) : NewsNetworkingConnectionProvider {
        override fun openConnection(url: URL): URLConnection {
            return cronetEngine.openConnection(url)
        }
    }
}

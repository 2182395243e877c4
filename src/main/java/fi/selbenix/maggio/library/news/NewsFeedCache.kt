/*
 * Caches a news feed on disk as two files: a JSON map with the raw response and its ETag, and a
 * sibling file with the transformed feed text. load works on fsExecutor: it reads the JSON,
 * re-runs the optional transformer, rewrites the transformed file, parses it into cachedFeed and
 * then calls completion on the caller's executor. save runs on the calling thread and writes both
 * files plus the same two fields.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

/**
 * Deals with reading/writing response payload and calling in
 * [NewsFeedParser] for feed parsing purposes.
 */
class NewsFeedCache(
        private val feedUrl: String,
        private val cacheFilePath: String,
        private val fsExecutor: Executor,
        private val feedTransformer: FeedTransformer?,
        private val feedId: String?) {

    /**
     * Path to the file holding the transformed feed.
     */
    private val transformedFilePath: String
        get() = cacheFilePath + "-transformed"

    /**
     * Stays null until load or save succeeds; load writes it from the fsExecutor thread.
     */
    var cachedFeed: NewsFeed? = null
    var cachedResponseEtag: String? = null

    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            Helpers.loadStringFromDisk(File(cacheFilePath))?.let {
                try {
                    val cacheData = Gson().fromJson(it, HashMap::class.java)
                    // The ETag is set before parsing, so a later failure leaves it updated while
                    // cachedFeed stays unchanged.
                    cachedResponseEtag = cacheData[ETAG_KEY] as String?
                    val originalStored = cacheData[RESPONSE_KEY] as String?
                    val transformed = originalStored?.let { it1 ->
                        feedTransformer?.transform(it1, feedId)
                    } ?: originalStored

                    // When there is no transformer, or it returns null, the raw response is used
                    // as the transformed text.
                    val file = File(transformedFilePath)
                    if (transformed != null) {
                        if (!Helpers.saveStringToDisk(file, transformed)) {
                            Log.debug("Error saving feed transformed file")
                        }
                    }
                    cachedFeed = NewsFeedParser.parseNewsFeed(transformed).copy(url = feedUrl,contentFilePath = file.absolutePath)
                } catch (e: Exception) {
                    Log.warn(e.toString())
                }
            }
            // This runs even when the file is missing or parsing fails, so callers must check
            // cachedFeed.
            callbackExecutor.execute {
                completion()
            }
        }
    }

    fun save(
            feed: NewsFeed,
            responseString: String,
            transformedString: String,
            cachedResponseEtag: String?
    ): NewsFeed {

        val file = File(transformedFilePath)
        val cachedFeed = feed.copy(
            url = feedUrl,
            contentFilePath = file.absolutePath,
        )
        this.cachedFeed = cachedFeed

        this.cachedResponseEtag = cachedResponseEtag

        val responseJson: String = Gson().toJson(
                mapOf(
                        Pair(RESPONSE_KEY,responseString),
                        Pair(ETAG_KEY,cachedResponseEtag)
                ), HashMap::class.java)

        val responseFile = File(cacheFilePath)
        // The transformed file shares this parent directory, so creating it here lets both writes
        // succeed on first use.
        responseFile.parentFile?.mkdirs()
        if (!Helpers.saveStringToDisk(responseFile, responseJson)) {
            Log.debug("Error saving feed cache file")
        }

        if (!Helpers.saveStringToDisk(file, transformedString)) {
            Log.debug("Error saving feed transformed file")
        }

        // This is the same instance now held in cachedFeed, with url and contentFilePath filled
        // in.
        return cachedFeed
    }

    companion object {
         private const val RESPONSE_KEY = "response_key"
         private const val ETAG_KEY = "etag_key"
    }
}

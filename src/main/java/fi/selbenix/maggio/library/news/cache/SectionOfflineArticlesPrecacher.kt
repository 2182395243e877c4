/*
 * Downloads a section's articles one at a time for offline reading and reports progress as a Flow.
 * Each collection of run's cold channelFlow runs the whole job. An article already in the cache is
 * only marked offline for the section. Otherwise it is fetched, stored and its assets saved, and
 * any failure is counted and logged. After the loop, expireSectionCached runs with the same ids.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import java.net.URL

class SectionOfflineArticlesPrecacher(
    context: Context,
    private val articleIds: Collection<NewsArticleIdentification>,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val sectionUrl: URL,
) {
    /**
     * At each emission completed + failed + remaining equals the id count; the final emission has
     * remaining 0 and finished true.
     */
    data class Progress(
        val completed: Int,
        val failed: Int,
        val finished: Boolean,
        val remaining: Int,
    )

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)
    /**
     * Checked inside the flow body, so collecting the same flow twice trips the assertion.
     */
    private var started = false

    fun run(): Flow<Progress> {
        return channelFlow {
            RAssert.assert(!started)
            started = true

            val originalCount = articleIds.size
            val remainingArticles = articleIds.toMutableList()
            var failureCount = 0

            while (remainingArticles.isNotEmpty()) {
                // Only failures are subtracted, so cached articles count as completed; e.g. 10
                // ids, 6 left and 1 failed gives 3.
                val completedCount = originalCount - remainingArticles.size - failureCount
                // Sent before each article is handled, so the first emission shows 0 completed.
                send(Progress(
                    completed = completedCount,
                    failed = failureCount,
                    finished = false,
                    remaining = remainingArticles.size,
                ))

                // Removed before any work, so a failed article is never retried.
                val articleId = remainingArticles.removeAt(0)

                // see if this is available and cached in the offline section cache
                if (newsCache.readArticle(articleId) != null) {
                    newsCache.markArticleForOffline(articleId, sectionUrl)
                    continue
                }

                try {
                    // valueOrThrow turns an error result into an exception caught below, so one
                    // bad article only raises failureCount.
                    val articleResponse = newsNetworking.articleFeedArticle(articleId).valueOrThrow()
                    newsCache.keepArticleForOffline(articleId, sectionUrl, articleResponse.data)
                    assetSaver.cache(articleResponse.article, articleId)
                }
                catch (e: Exception) {
                    failureCount += 1
                    Log.error { "Error handling article $articleId:" }
                    Log.error(e)
                }
            }

            try {
                // Cleanup errors are logged, and the final progress is still sent.
                expireSectionCached(articleIds, newsCache, sectionUrl)
            }
            catch (e: Exception) {
                Log.error { "Error cleaning up after precaching section URL $sectionUrl" }
                Log.error(e)
            }

            // notify finished
            send(Progress(
                completed = originalCount - remainingArticles.size - failureCount,
                failed = failureCount,
                finished = true,
                remaining = remainingArticles.size,
            ))
        }
    }
}

/**
 * Any Throwable from the cache calls is only logged as a warning, so callers never see it.
 */
suspend fun expireSectionCached(
    articleIds: Collection<NewsArticleIdentification>,
    newsCache: NewsCache,
    sectionUrl: URL
) {
    try {
        newsCache.unmarkOffline(sectionUrl, articleIds)
        newsCache.deleteOrphanedArticles()
    }
    catch (e: Throwable) {
        Log.warn(e)
    }
}

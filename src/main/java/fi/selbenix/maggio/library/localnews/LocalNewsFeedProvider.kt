/*
 * Turns the raw data of several feeds into one parsed NewsFeed. It waits for the feed strings from
 * FeedsDataProvider, then merges them on the CPU pool, optionally passes the merged JSON through
 * the transformer with localFeedId, and parses the result. The outcome comes back through a
 * SingleSubject that is returned at once and signals later.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class LocalNewsFeedProvider(
        private val localFeedId: String?,
        private val feedsDataProvider: FeedsDataProvider,
        private val feedsMerger: LocalNewsFeedsMerger,
        private val feedTransformer: FeedTransformer?
) {
    private val cpuPoolExecutor = ExecutorPool.cpuPoolExecutor

    fun update(): Single<NewsFeed> {
        // A SingleSubject delivers a single success or error, so the caller subscribes to it once.
        val publishSubject = SingleSubject.create<NewsFeed>()

        feedsDataProvider.feedsData().success { feedsData ->
            Log.debug("LocalNews: Received data from ${feedsData.size} feeds")
            // Merging runs a script engine and parsing, so this work goes to the CPU pool rather
            // than the thread that delivered feedsData.
            cpuPoolExecutor.execute {
                val mergedFeed = feedsMerger.merge(feedsData)
                if (mergedFeed != null) {
                    // With no transformer, the merged string is parsed unchanged.
                    val transformedFeed = feedTransformer?.transform(mergedFeed, localFeedId) ?: mergedFeed
                    // Parse failures go to the subject, not up the pool thread.
                    try {
                        publishSubject.onSuccess(NewsFeedParser.parseNewsFeed(transformedFeed))
                    } catch (e: Exception) {
                        publishSubject.onError(e)
                    }
                } else {
                    val exception = Exception("Unable to merge data from feeds, local feed id: $localFeedId")
                    publishSubject.onError(exception)
                }
            }
        }.error { exception ->
            publishSubject.onError(exception)
        }

        return publishSubject
    }
}

/*
 * Waits for one update from every feed provider, then reads each feed's content file on the
 * filesystem executor and emits the loaded texts once through a SingleSubject. Construction starts
 * a main-scope collector on each provider's feedUpdated flow. update() asks every provider to
 * refresh and returns the subject, and finishing cancels the collectors. A null feed still counts
 * as a report and is replaced by an empty feed for its URL.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.NewsFeedProvider
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class FeedsUpdateTracker(private val feedProviders: List<NewsFeedProvider>) {
    private val fsExecutor = ExecutorPool.fsExecutor

    /**
     * Emits only once, and subscribers that arrive after success receive the same list.
     */
    private val single = SingleSubject.create<List<String>>()

    /**
     * Keyed by provider URL, so a repeat update for a URL replaces the earlier feed without
     * raising the count.
     */
    private val updatedFeeds = mutableMapOf<String, NewsFeed>()

    // This should only be touched on Main Thread
    private var jobs = listOf<Job>()

    init {
        jobs = feedProviders.map { provider ->
            provider.feedUpdated.onEach { feed ->
                onNewsFeedUpdated(provider.url, feed)
            }.launchIn(Scopes.INSTANCE.main)
        }
    }

    private fun removeAsListener() = Scopes.INSTANCE.main.launchWithOuterScope {
        jobs.forEach {
            it.cancel()
        }
        jobs = listOf()
    }

    fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val frozenFeed = feed ?: NewsFeedParser.emptyFeed(url)
        updatedFeeds[url] = frozenFeed

        // Example: with three providers, the third distinct URL to report starts loading, and
        // until then only a progress line is logged.
        if (updatedFeeds.size == feedProviders.size) {
            fsExecutor.execute {
                val feed = mutableListOf<String>()
                for (feedProvider in feedProviders) {
                    // Iterates the providers rather than the map, so the output follows provider
                    // order. Feeds with no content file or an unreadable one are skipped, so the
                    // list may be shorter than the provider count.
                    updatedFeeds[feedProvider.url]?.also { updatedFeed ->
                        updatedFeed.contentFilePath?.also { contentFilePath ->
                            val data = Helpers.loadStringFromDisk(File(contentFilePath))
                            if (data != null) {
                                feed.add(data)
                            } else {
                                Log.warn("LocalNews: Data for feed @$contentFilePath couldn't be loaded")
                            }
                        } ?: run {
                            Log.warn("LocalNews: Feed doesn't have content file")
                        }
                    }
                }
                if (feed.isEmpty()) {
                    Log.warn("LocalNews: Data for feeds couldn't be loaded")
                }
                removeAsListener()
                Log.debug("LocalNews: data size ${feed.size}")
                single.onSuccess(feed)
            }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: ${updatedFeeds.size} of ${feedProviders.size}")
        }
    }

    fun update(): Single<List<String>> {
        feedProviders.forEach {
            it.update()
        }
        return single
    }
}

/*
 * Runs offline caching for news feeds. NewsOfflinePrecacher builds a cache cleaner and a
 * saved-articles cacher that share one feeds-updates observer, and it starts or stops them
 * together. articleIdsFlow turns the observer's Rx stream of feeds into a coroutine flow that
 * replays the latest value. Each value holds the article identifiers of each feed, sorted by feed
 * URL, with consecutive duplicates dropped and bursts of updates debounced. filterArticleIds
 * chooses which feeds and articles go into that list.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.common.Scopes
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch

import java.net.URL
import java.util.concurrent.TimeUnit

class NewsOfflinePrecacher(
    context: Context,
    newsCache: NewsCache,
    val newsFeedUrls: Collection<URL>,
    newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    savedArticlesSource: () -> Collection<String>,
) {
    private val cleaner = NewsOfflineCacheCleaner(
        newsCache,
        newsFeedsUpdatesObserver,
    )
    private val savedCacher = SectionSavedArticlesCacher(
        context,
        newsCache,
        newsFeedUrls,
        newsNetworking,
        newsFeedsUpdatesObserver,
        savedArticlesSource
    )

    fun start() {
        cleaner.start()
        savedCacher.start()
    }

    fun stop() {
        // The observer is shared with both helpers and is stopped here, although start() does not
        // start it.
        newsFeedsUpdatesObserver.stop()
        cleaner.stop()
        savedCacher.stop()
    }
}

fun articleIdsFlow(
    newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    offlineOnly: Boolean
): Flow<List<Pair<URL, List<NewsArticleIdentification>>>> {
    // With replay = 1, a collector that subscribes late still gets the most recent list at once.
    val impl = MutableSharedFlow<List<Pair<URL, List<NewsArticleIdentification>>>>(replay = 1)

    // The subscription is made as soon as this function is called, not when the flow is first
    // collected. Sorting by URL means a change in feed order alone is not seen as a new value.
    // Because of the debounce, updates arriving 1 s apart produce a single emission, 5 s after the
    // last one.
    val disposable = newsFeedsUpdatesObserver.feedsObservable
        .map { feeds -> feeds.sortedBy { it.url } }
        .map { feeds -> filterArticleIds(feeds, offlineOnly) }
        .distinctUntilChanged()
        .debounce(5, TimeUnit.SECONDS)
        .subscribeBy(
            onNext = {
                Scopes.INSTANCE.main.launch {
                    // emit is a suspending function and the Rx callback is not, so each value is
                    // sent from a coroutine in the main scope.
                    impl.emit(it)
                }
            }
        )

    // The feed subscription lives only as long as the flow is collected
    return impl.asSharedFlow().onCompletion {
        // This runs when collection ends or is cancelled, and it releases the Rx subscription.
        disposable.dispose()
    }
}

private fun filterArticleIds(feeds: List<NewsFeed>, offlineOnly: Boolean): List<Pair<URL, List<NewsArticleIdentification>>> {
    return feeds.mapNotNull { feed ->
        val url = URL((feed.url ?: return@mapNotNull null))

        // For example, with offlineOnly set and three articles, where one has an external browser
        // URL and one is not offline-enabled, a single identifier remains. A feed with an empty
        // article list is still kept, with an empty list.
        val articles = (feed.articles ?: return@mapNotNull null)
            .filter { it.externalBrowserUrl == null }
            .filter { if (offlineOnly) it.offlineEnabled else true }
            .map { NewsArticleIdentification(it.publisherId, it.contentHash) }

        url to articles
    }
}

/*
 * Finds a news article by publisher item id across the news feeds of all tabs, and pairs it with
 * that feed's configuration. findArticleForPublisherItemId first searches the feeds already
 * loaded. On a miss, updateFeeds asks each provider to refresh and reruns the full search after
 * each update, then reports the first hit, or nulls once all providers have updated.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(
    private val tabConfigurations: Array<TabConfiguration>
) {

    /**
     * Returns the first match in tab order; tabs with no news feed config, or whose provider, feed
     * or article list is null, are skipped.
     */
    private fun articleForPublisherItemId(publisherItemId: String): Pair<NewsArticle, NewsFeedClientConfiguration>? =
        tabConfigurations.firstNotNullOfOrNull { tabConfiguration ->
            tabConfiguration.newsFeedConfig?.let { newsFeedConfig ->
                getNewsFeedProviderFactory()?.getNewsFeedProvider(newsFeedConfig)?.feed?.articles?.firstOrNull {
                    it.publisherId == publisherItemId
                }?.let { newsArticle: NewsArticle -> Pair(newsArticle, newsFeedConfig) }
            }
        }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? = Provider.async?.newsFeedProviderFactory

    /**
     * Updates all news feeds and invokes the callback once the article is found,
     * or with nulls once every feed has been updated without it.
     */
    private fun updateFeeds(publisherItemId: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit): Unit {

        var found = false
        val newsFeedConfigs = tabConfigurations.mapNotNull { it.newsFeedConfig }
        val newsFeedProviderImpls = newsFeedConfigs.mapNotNull { getNewsFeedProviderFactory()?.getNewsFeedProvider(it) }
        // Tracks which providers have reported an update; providers are map keys, so one instance
        // returned for two configs counts once.
        val statuses: MutableMap<NewsFeedProviderImpl, Boolean> = newsFeedProviderImpls.associateBy( { it }, { false }).toMutableMap()

        fun allStatusesTrue(): Boolean =
            !statuses.values.contains(false)

        for (newsFeedProvider in newsFeedProviderImpls) {
            val listener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: fi.selbenix.maggio.library.news.NewsFeed?) {
                    // Each listener is one-shot and detaches on its first update.
                    newsFeedProvider.removeListener(this)
                    statuses[newsFeedProvider] = true
                    // found is shared by all listeners, so an article is reported at most once.
                    if (found) return
                    val result: Pair<NewsArticle, NewsFeedClientConfiguration>? = articleForPublisherItemId(publisherItemId)
                    if (result != null) {
                        callback(result.first, result.second)
                        found = true
                    } else {
                        // Nulls are reported only after the last pending provider updates; with no
                        // providers at all, the callback is never invoked.
                        if (allStatusesTrue()) {
                            callback(null, null)
                        }
                    }
                }

            }
            newsFeedProvider.addListener(listener)
            newsFeedProvider.update()
        }

    }

    fun findArticleForPublisherItemId(
        id: String,
        callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit
    ) {

        val result = articleForPublisherItemId(id)
        if (result != null) {
            callback(result.first, result.second)
        } else {
            updateFeeds(id, callback)
        }
    }

}

package fi.selbenix.maggio.library.news.cache

import android.content.Context

import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking

import java.net.URL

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
        newsFeedsUpdatesObserver.stop()
        cleaner.stop()
        savedCacher.stop()
    }
}

package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import java.net.URL

internal class SectionSavedArticlesCacher(
    context: Context,
    private val newsCache: NewsCache,
    private val newsFeedUrls: Collection<URL>,
    private val newsNetworking: NewsNetworking,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
    private val savedArticlesSource: () -> Collection<String>,
) {

    private var job: Job? = null

    private val assetSaver = SingleArticleAssetsSaver(context, newsCache, newsNetworking)

    private val articleIdsFlow = articleIdsFlow(newsFeedsUpdatesObserver, false)
        .map { articleIds ->
            articleIds.filter { (url, _) ->
                url in newsFeedUrls
            }
        }

    internal suspend fun cacheSavedArticles(
        articleIdentifications: Collection<NewsArticleIdentification>,
        url: URL,
    ) {
        val savedArticleIds = savedArticlesSource()
        for (articleIdentification in articleIdentifications) {
            // Only saved articles that haven't yet been added to news cache.
            if (articleIdentification.publisherId !in savedArticleIds) {
                continue
            }
            if (newsCache.containsArticle(articleIdentification)) {
                continue
            }

            // Get article from networking and cache it as part of news cache.
            val articleData = try {
                newsNetworking.articleFeedArticle(articleIdentification).valueOrThrow()
            } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
                Log.warn(error)
                null
            } ?: continue

            try {
                newsCache.keepArticleForOffline(articleIdentification, url, articleData.data)
            } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
                // Assets are only saved when the article itself was kept.
                Log.warn(error)
                continue
            }

            try {
                assetSaver.cache(articleData.article, articleIdentification)
            } catch (@Suppress("TooGenericExceptionCaught") error: Throwable) {
                Log.warn(error)
            }
        }
    }

    fun start() {
        job = Scopes.INSTANCE.main.launchWithOuterScope {
            articleIdsFlow
                .collect { articleIds ->
                    for ((url, articleIdentifications) in articleIds) {
                        cacheSavedArticles(
                            articleIdentifications = articleIdentifications,
                            url = url,
                        )
                    }
                }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

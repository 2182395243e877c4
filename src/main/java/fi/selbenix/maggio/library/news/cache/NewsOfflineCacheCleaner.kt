/*
 * Expires cached articles as feed updates arrive. Each emission lists section URLs with their
 * article identifications, and each section is passed to expireSectionCached in turn. start
 * launches the collection in the main scope and keeps its Job, and stop cancels that Job. Failures
 * are caught per section, so one bad section neither ends the collection nor skips the others.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver

import java.net.URL

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

internal class NewsOfflineCacheCleaner(
    private val newsCache: NewsCache,
    private val newsFeedsUpdatesObserver: NewsFeedsUpdatesObserver,
) {
    private var job: Job? = null
    /**
     * Built once at construction, so every start collects this same flow.
     */
    private val articleIdsFlow: Flow<Collection<Pair<URL, Collection<NewsArticleIdentification>>>> =
        articleIdsFlow(newsFeedsUpdatesObserver, true)

    private suspend fun handle(sectionUrl: URL, articleIds: Collection<NewsArticleIdentification>) {
        try {
            expireSectionCached(articleIds, newsCache, sectionUrl)
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }

    fun start() {
        job = Scopes.INSTANCE.main.launchWithOuterScope {
            articleIdsFlow.collect { articleIdsForSections ->
                for ((sectionUrl, articleIds) in articleIdsForSections) {
                    handle(sectionUrl, articleIds)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

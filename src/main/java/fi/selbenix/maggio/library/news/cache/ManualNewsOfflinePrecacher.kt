/*
 * Precaches articles for every configured news feed URL and reports the combined progress as a
 * flow. The top-level cache() starts one child coroutine per URL, and each child collects the
 * per-section cache(url) flow. Every section update is stored in a shared ProgressTracker keyed by
 * URL, and the recomputed total is sent downstream. A section first emits zero progress, then
 * either a failure marker if the provider's feedUpdated yields nothing, or what
 * SectionOfflineArticlesPrecacher reports.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsNetworking
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ManualNewsOfflinePrecacher(
    private val context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking,
    private val providerFactory: (URL) -> NewsFeedProvider?,
    private val newsFeedUrls: () -> Collection<URL>,
) {
    /**
     * Completes only after awaitAll sees every section's flow finish; an exception in one async
     * child cancels the whole channelFlow scope.
     */
    suspend fun cache(): Flow<CacheProgress> = channelFlow {
        val tracker = ProgressTracker()

        // Cache all sections in parallel and emit the combined progress on every section update
        newsFeedUrls()
            .map {
                async {
                    cache(it).collect {
                        // Replacing the section's previous entry rather than adding to it keeps
                        // repeated updates from one section from being double-counted.
                        tracker.handleSectionCacheProgress(it)
                        send(tracker.progress())
                    }
                }
            }
            .awaitAll()
    }

    internal suspend fun cache(url: URL): Flow<SectionCacheProgress> = channelFlow {
        // A URL with no provider yields an empty flow, so that section never enters the tracker
        // and is not counted in failedSections.
        val provider = providerFactory(url) ?: return@channelFlow

        Scopes.INSTANCE.main.launch(block = ManualNewsOfflinePrecacherCacheClosure4x1(provider))

        // Registers the section with zero counts before the feed arrives, so the combined progress
        // already lists it in updatedSections.
        send(SectionCacheProgress(0, 0, 0, false, url))
        // Waits for the first feed; a flow that completes without emitting gives null.
        val newsFeed = provider.feedUpdated.firstOrNull()

        // No feed means the whole section failed
        newsFeed ?: run {
            send(SectionCacheProgress(0, 0, 0, true, url))
            return@channelFlow
        }
        // A missing articles list becomes an empty id list rather than a section failure.
        val articles =
            newsFeed.articles?.map { NewsArticleIdentification(it.publisherId, it.contentHash) }.orEmpty()

        val precacher = SectionOfflineArticlesPrecacher(
            context = context,
            articleIds = articles,
            newsCache = newsCache,
            newsNetworking = newsNetworking,
            sectionUrl = url,
        )

        precacher.run().collect(ManualNewsOfflinePrecacherCacheClosure4x2(this, url))
    }

    data class CacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val failedSections: Int,
        val updatedSections: Set<URL>,
    ) {
        companion object {
            /**
             * Fold seed for progress(), and therefore the result when no section has reported yet.
             */
            val zero = CacheProgress(
                total = 0,
                completed = 0,
                failed = 0,
                failedSections = 0,
                updatedSections = emptySet(),
            )
        }
    }

    internal data class SectionCacheProgress(
        val total: Int,
        val completed: Int,
        val failed: Int,
        val sectionFailed: Boolean,
        val url: URL,
    )


    /**
     * Keeps only the latest progress per section URL, and both methods are synchronized because
     * parallel section collectors call them. Example: section A (total 5, completed 2) and section
     * B (total 3, failed 1, sectionFailed) fold to total 8, completed 2, failed 1, failedSections
     * 1, updatedSections {A, B}.
     */
    internal class ProgressTracker {
        private val sections = mutableMapOf<URL, SectionCacheProgress>()

        @Synchronized
        fun handleSectionCacheProgress(sectionCacheProgress: SectionCacheProgress) {
            sections[sectionCacheProgress.url] = sectionCacheProgress
        }

        @Synchronized
        fun progress(): CacheProgress {
            return sections.values.fold(CacheProgress.zero) { progress, sectionProgress ->
                progress.copy(
                    total = progress.total + sectionProgress.total,
                    completed = progress.completed + sectionProgress.completed,
                    failed = progress.failed + sectionProgress.failed,
                    failedSections = progress.failedSections + if (sectionProgress.sectionFailed) 1 else 0,
                    updatedSections = progress.updatedSections.plus(sectionProgress.url),
                )
            }
        }
    }
}

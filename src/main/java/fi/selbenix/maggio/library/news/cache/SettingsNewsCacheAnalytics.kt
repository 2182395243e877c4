/*
 * Watches a stream of caching statuses and writes a download event carrying the cache size when
 * caching ends, so nothing is reported until listenTo starts a collector in the given scope.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.runningFold

class SettingsNewsCacheAnalytics(
    private val cacheSize: () -> Number,
    private val eventWriter: EventWriter,
    private val scope: CoroutineScope,
) {
    private fun sendAnalytics() {
        val event =
            Event.create("Did Download Offline Content")
                .withAttribute(
                    "OfflineContentCacheSize",
                    cacheSize().toLong(),
                )
        eventWriter.write(event)
    }

    /**
     * runningFold emits its seed first, which maps to false and sends nothing. Each later status
     * is compared only with the one just before it, and every call launches another collector.
     */
    fun listenTo(flow: Flow<SettingsNewsCache.CachingStatus>) {
        // Sends an event whenever caching goes from IsCaching to Inactive.
        flow.runningFold(Pair(false, null as SettingsNewsCache.CachingStatus?)) { isPreviouslyActive, status ->
            Pair(
                isPreviouslyActive.second is SettingsNewsCache.CachingStatus.IsCaching && status is SettingsNewsCache.CachingStatus.Inactive,
                status,
            )
        }
            .map { it.first }
            .onEach { if (it) sendAnalytics() }
            .launchIn(scope)
    }
}

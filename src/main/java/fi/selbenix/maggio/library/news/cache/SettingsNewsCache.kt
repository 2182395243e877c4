/*
 * Runs one manual offline-caching job at a time, lets it be cancelled, and deletes cached news,
 * all as a single state held in a StateFlow. The status flow derived from that state is what
 * analytics listens to. cache() launches the job on its own Default-dispatcher scope, and progress
 * reports from the job update the state. When the job completes, the state returns to Inactive.
 * The internal State keeps the Job, while the public CachingStatus shows only progress.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.coroutines.launchWithOuterScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

class SettingsNewsCache(
    eventScope: CoroutineScope,
    eventWriter: EventWriter,
    private val newsCache: NewsCache,
    private val offlineCacher: ManualNewsOfflinePrecacher,
) {
    sealed interface CachingStatus {
        data object Inactive : CachingStatus
        data class IsCaching(val progress: Double) : CachingStatus
        data class IsCancelling(val progress: Double) : CachingStatus
        data object IsDeleting : CachingStatus
    }

    internal sealed class State {
        internal data object Inactive : State()
        internal data class IsCaching(val caching: Caching) : State()
        internal data class IsCancelling(val caching: Caching) : State()
        internal data object IsDeleting : State()

        val cachingStatus
            get() = when (this) {
                is Inactive -> CachingStatus.Inactive
                is IsCaching -> CachingStatus.IsCaching(caching.progress)
                is IsCancelling -> CachingStatus.IsCancelling(caching.progress)
                is IsDeleting -> CachingStatus.IsDeleting
            }

        val isInactive
            get() = this is Inactive

        fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress): State {
            when (this) {
                is Inactive -> return this
                is IsDeleting -> return this
                is IsCaching -> {
                    // Failed items count as done, so 3 completed plus 1 failed out of 8 gives 0.5;
                    // a total of zero or less gives 0.0 instead of dividing by zero.
                    val adjustedCaching = caching.copy(
                        progress = if (progress.total <= 0) 0.0
                        else (progress.failed + progress.completed).toDouble() / progress.total
                    )
                    return copy(caching = adjustedCaching)
                }
                is IsCancelling -> return this
            }
        }
    }

    internal data class Caching(
        val progress: Double,
        val job: Job,
    )

    private val scope = CoroutineScope(Dispatchers.Default)

    private val stateFlow = MutableStateFlow<State>(State.Inactive)

    /**
     * Passing cacheSize as a lambda lets analytics read the current file size each time it asks.
     */
    private val newsCacheAnalytics = SettingsNewsCacheAnalytics(
        cacheSize = { cacheSize },
        eventWriter = eventWriter,
        scope = eventScope,
    )

    val cachingStatus: Flow<CachingStatus> = stateFlow.map { it.cachingStatus }

    init {
        newsCacheAnalytics.listenTo(cachingStatus)
    }

    internal fun updateCacheProgress(progress: ManualNewsOfflinePrecacher.CacheProgress) {
        stateFlow.value = stateFlow.value.updateCacheProgress(progress)
    }

    fun cache() {
        val state = stateFlow.value
        // A second call while caching, cancelling or deleting launches nothing.
        if (!state.isInactive) return

        val job = scope.launchWithOuterScope {
            offlineCacher.cache().collect { updateCacheProgress(it) }
        }
        stateFlow.value = State.IsCaching(Caching(progress = 0.0, job = job))
        // This runs whether the job finished, failed or was cancelled, so every caching run ends
        // in Inactive.
        job.invokeOnCompletion {
            stateFlow.value = State.Inactive
        }
    }

    fun cancel() {
        val caching = stateFlow.value as? State.IsCaching ?: return
        caching.caching.job.cancel()
        stateFlow.value = State.IsCancelling(caching.caching)
        // If cancelling already completed the job, the state goes straight to Inactive; otherwise
        // the completion handler from cache() resets it later.
        if (caching.caching.job.isCompleted) stateFlow.value = State.Inactive
    }

    fun delete() {
        stateFlow.value = State.IsDeleting
        scope.launchWithOuterScope {
            try {
                newsCache.deleteAll()
                newsCache.vacuum()
            } catch (error: Throwable) {
                Log.warn(error)
            }
            // This is reached even when deletion throws, because the error is only logged.
            stateFlow.value = State.Inactive
        }
    }

    /**
     * A null size from the cache is reported as 0.
     */
    val cacheSize
        get() = newsCache.getFileSize() ?: 0L
}

package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Keeps the latest [NewsFeed] of one feed URL and tells its listeners when a download (or the cache) gives a new one.
 *
 * The [NewsFeedDownloader] is made on first use; making it loads the cached feed.
 * A refresh is skipped while the app is in the background when [skipBackgroundRefresh] is set,
 * and while the section front is hidden when [skipHiddenRefresh] is set and a feed is already shown.
 * While a download runs, another is not started on the same [NewsFeedDownloader]: its result reaches every listener.
 */
class NewsFeedProviderImpl(
    override val url: String,
    private val skipHiddenRefresh: Boolean,
    private val skipBackgroundRefresh: Boolean,
    private val isAppInBackground: () -> Boolean,
    private val isSectionFrontVisible: () -> Boolean,
    downloaderFactory: (NewsFeedDownloader.Listener) -> NewsFeedDownloader,
) : NewsFeedProvider, NewsFeedDownloader.Listener {

    interface NewsFeedUpdateListener {
        fun onNewsFeedUpdated(url: String, feed: NewsFeed?)
    }

    private val listeners = mutableListOf<NewsFeedUpdateListener>()

    private val feedUpdatedFlow = MutableSharedFlow<NewsFeed?>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val downloader: NewsFeedDownloader by lazy { downloaderFactory(this) }

    override val feedUpdated: Flow<NewsFeed?> = feedUpdatedFlow.asSharedFlow()

    override var feed: NewsFeed? = null
        private set

    private var downloading = false

    fun addListener(listener: NewsFeedUpdateListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        listeners.remove(listener)
    }

    override fun preload() {
        downloader
    }

    override fun update(refresh: Boolean) {
        if (skipBackgroundRefresh && isAppInBackground()) {
            Log.debug("Skipping the refresh of $url while the app is in the background")
            return
        }
        if (skipHiddenRefresh && feed != null && !isSectionFrontVisible()) {
            Log.debug("Skipping the refresh of $url while its section front is hidden")
            return
        }
        if (downloading) return
        downloading = true
        downloader.download(refresh)
    }

    fun updateOnlyIfNoContent(updateOnlyIfNoContent: Boolean) {
        if (!updateOnlyIfNoContent || feed == null) {
            update()
        }
    }

    override fun onNewsFeedDownloaded(feed: NewsFeed?) {
        downloading = false
        if (feed != null) {
            this.feed = feed
        }
        feedUpdatedFlow.tryEmit(feed)
        listeners.toList().forEach { it.onNewsFeedUpdated(url, feed) }
    }
}

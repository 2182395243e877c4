/*
 * Downloads a news feed, merges and transforms its body, parses it, caches it and reports the
 * result to a listener. At construction the cache loads; if it holds both a feed and an etag, the
 * listener gets that feed at once, and feedCacheLoaded then completes. download() waits on that
 * subject, fetches the auth token in the coroutine scope and queues the shared URLDownload.
 * onCompletion runs on fsExecutor and goes through the optional merge and transform, then parsing
 * and saving. A failure or a status other than 200/206 reports the cached feed instead.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class NewsFeedDownloader @JvmOverloads constructor(
    private val downloadQueue: IUrlDownloadQueue,
    private val feedDownload: URLDownload,
    private val feedCache: NewsFeedCache,
    private val listener: Listener,
    private val mergeCaller: Single<MergeCaller>?,
    private val listenerExecutor: Executor,
    private val feedTransFormer: FeedTransformer?,
    private val feedId: String?,
    private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
    private val fsExecutor: Executor = ExecutorPool.fsExecutor,
    private val disposeBag: CompositeDisposable,
    private val scope: CoroutineScope,
    private val authTokenProvider: suspend () -> String?
) : URLDownload.Listener() {

    /**
     * Succeeds once the cache load callback has run. Later subscribers get the stored success, so
     * a download requested after loading starts at once.
     */
    private val feedCacheLoaded = SingleSubject.create<Unit>()

    interface Listener {
        fun onNewsFeedDownloaded(feed: NewsFeed?) // Listener is notified also when the latest cached feed is satisfactory
    }

    init {
        // Registered before any download can be queued, so every completion reaches onCompletion.
        feedDownload.setListener(this)

        feedCache.load(cacheCallbackExecutor) {
            // The cached feed is only sent when an etag was also cached. The subject completes
            // either way, so downloads are never blocked.
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                notifyListener(feedCache.cachedFeed)
            }
            feedCacheLoaded.onSuccess(Unit)
        }
    }

    private fun notifyListener(feed: NewsFeed?) {
        // Every listener callback hops to listenerExecutor, whichever thread produced the result.
        listenerExecutor.execute { listener.onNewsFeedDownloaded(feed) }
    }

    private fun performDownload(override: Boolean) {
        // The coroutine's result is not awaited, so download() returns before the request is
        // queued.
        scope.async { suspendingPerformDownload(override) }
    }

    private suspend fun suspendingPerformDownload(override: Boolean) {
        // The token is fetched on each download. The same URLDownload is reused, so the header is
        // set every time, either to the token or to null.
        val authToken = authTokenProvider.invoke()

        if (authToken != null) {
            feedDownload.setBearerToken(authToken)
        } else {
            feedDownload.setRequestHeader("Authorization", null)
        }
        // true prioritizes the request and cancels earlier instances of it; false only appends it
        // to the queue.
        if (override) {
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    fun download(override: Boolean) {
        // Downloading waits until the cached feed has been loaded
        val disposable = feedCacheLoaded.subscribe { _, _ ->
            performDownload(override)
        }
        // Adding the subscription to disposeBag lets a pending wait for the cache be cancelled.
        disposable.disposeIn(disposeBag)
    }

    override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
        fsExecutor.execute {
            // Only 200 and 206 count as a new body; for example, a 304 reply takes the else branch
            // and re-sends the cached feed.
            if ((success) && ((download.httpStatusCode == 200) || (download.httpStatusCode == 206))) {
                try {
                    val feedBodyString = download.responseAsUTF8String

                    (mergeCaller?.let { caller ->
                        caller.flatMap {
                            // A null body makes !! throw inside flatMap, and that throw reaches
                            // the error handler below.
                            it.tryMerge(feedBodyString!!)
                        }
                    } ?: run {
                        Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is")
                        Single.just(feedBodyString)
                    }).observeOn(
                        Schedulers.from(
                            fsExecutor
                        )
                    ).subscribeBy(
                        {
                            // A merge failure falls back to the cached feed.
                            Log.error("Unexpected error from MergeCaller: " + it)
                            notifyListener(feedCache.cachedFeed)
                        },
                        { feedBodyStringMerged ->
                            val feedBodyStringTransformed: String? = feedTransFormer?.let { transformer ->
                                transformer.transform(feedBodyStringMerged!!, feedId) ?: feedBodyStringMerged
                            } ?: feedBodyStringMerged

                            // The listener gets whatever save returns; save receives the parsed
                            // transformed text, the merged raw text and the etag.
                            try {
                                notifyListener(
                                    feedCache.save(
                                        NewsFeedParser.parseNewsFeed(feedBodyStringTransformed),
                                        feedBodyStringMerged!!,
                                        feedBodyStringTransformed!!,
                                        download.etag
                                    )
                                )
                            } catch (e: java.lang.Exception) {
                                // A parse or save failure falls back to the cached feed.
                                Log.error(e)
                                notifyListener(feedCache.cachedFeed)
                            }
                        }).disposeIn(disposeBag)
                } catch (e: Exception) {
                    // Catches errors thrown while reading the body or building the chain.
                    Log.error(e)
                    notifyListener(feedCache.cachedFeed)
                }
            } else {
                notifyListener(feedCache.cachedFeed)
            }
        }
    }
}

/*
 * Runs URL downloads through a Cronet-backed request factory with a cap on how many run at once.
 * Waiting downloads sit in a deque and started ones in a list. Every change to the queue state,
 * apart from the concurrency limit, is posted to backgroundExecutor, so with the default
 * single-thread executor those collections and the Cronet fields are touched from one thread in
 * submission order. Queuing posts an add followed by startNextDownload, which fills free slots,
 * and completion callbacks free a slot and start the next download. Shutting down cancels
 * everything, suspends until each running download reports its cancel, then shuts the engine down.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.asCoroutineDispatcher

import org.chromium.net.CronetEngine

/**
 * The queue is handed to its CronetRequestFactory as the listener, so request outcomes come back
 * through onCancelCompleted and onDownloadCompleted.
 */
public class URLDownloadQueue @JvmOverloads constructor(

    /**
     * An arbitrary name used for logging and debugging.
     */
    public val name: String,
    context: Context,
    private val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
    private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
    private val cacheConfig: CronetFactory.CacheConfig? = null,
) : IUrlDownloadQueue,
    CronetRequestCompletionListener {

    // region - Backing Fields
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    /**
     * Holds downloads whose request started without throwing and that have not reported
     * completion; its size is compared against maxConcurrency.
     */
    private val runningURLDownloads: MutableList<URLDownload> = mutableListOf()
    /**
     * With the default of 10, an eleventh download stays in urlDownloads until onDownloadCompleted
     * frees a slot.
     */
    private var maxConcurrency: Int = 10

    // endregion

    // region - Internal
    internal var requestFactory: CronetRequestFactory? = null
    internal var cronetEngine: CronetEngine? = null
    /**
     * Set together by waitForCancelCompletion and cleared together once the last awaited download
     * reports its cancel.
     */
    private var downloadsWaitingForCancel: MutableList<URLDownload>? = null
    private var cancelContinuation: Continuation<Unit>? = null

    // endregion

    init {
        // Posted before any other task, so with a single-thread executor the factory exists before
        // any startNextDownload task runs.
        initHttpClient(context = context)
    }

    override fun getUrlDownloadFactory(): UrlDownloadFactory = urlDownloadFactory

    @Synchronized
    override fun queueDownload(download: URLDownload) {
        queueDownload(download = download, addFirst = false)
    }

    /**
     * @param addFirst If false, add download to end of queue, otherwise add to beginning.
     */
    @Synchronized
    override fun queueDownload(download: URLDownload, addFirst: Boolean) {
        // @Synchronized only guards the submission; the deque itself is changed later on the
        // executor.
        backgroundExecutor.execute {
            download.setQueue(this)
            download.reset()

            if (addFirst) {
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }

            startNextDownload()
        }
    }

    // region - Private

    /**
     * Synchronously cancels all running and queued URLDownloads and returns the ones that were running.
     */
    private fun cancelDownloads(): Collection<URLDownload> {
        // Both collections are copied and cleared before any cancel call, so the loops below
        // iterate the copies.
        val queuedDownloads = ArrayList(urlDownloads)
        val runningDownloads = ArrayList(runningURLDownloads)
        urlDownloads.clear()
        runningURLDownloads.clear()

        // Cancel running downloads.
        for (download in runningDownloads) {
            download.cancel()
        }

        // Cancel queued downloads.
        queuedDownloads.forEach { it.cancel() }

        // Only running downloads are returned because shutDown waits for onCancelCompleted from
        // these alone.
        return runningDownloads
    }

    // endregion

    @Synchronized
    override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            cancelDownloads()
        }
    }

    // region - Lifecycle

    private fun initHttpClient(context: Context) {
        backgroundExecutor.execute {
            val createdCronetEngine = CronetFactory.create(
                context = context,
                forLegacyUI = UrlDownloadQueueSettings.INSTANCE.isCertificatePinningDisabled,
                cacheConfig = cacheConfig,
            )
            cronetEngine = createdCronetEngine

            // Each engine gets its own single-thread executor for requests, separate from
            // backgroundExecutor.
            val cronetFactoryExecutor = Executors.newSingleThreadExecutor()
            requestFactory = CronetRequestFactory(createdCronetEngine, cronetFactoryExecutor, this)
        }
    }

    /**
     * Removes the download from both collections; it calls no cancel on the download and starts no
     * replacement.
     */
    public fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: " + download.url)
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    /**
     * Each task starts at most one download and then re-posts itself, so free slots fill one task
     * at a time until the limit is reached or the deque is empty.
     */
    @Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            // While the factory is unset, either before initHttpClient ran or after shutDown
            // cleared it, the download stays queued.
            val factory = requestFactory ?: return@execute
            if (runningURLDownloads.size >= maxConcurrency) return@execute

            val download = urlDownloads.pollFirst() ?: return@execute

            // Downloads canceled while waiting, as
            // prioritizeDownloadWithCancellationOfPreviousInstances does, are dropped here and the
            // next one is tried.
            if (download.isCanceled) {
                startNextDownload()
                return@execute
            }

            download.setQueue(this)

            Log.debug("Starting download for URL: " + download.url)

            download.notifyListenerOnStart()

            // A download joins runningURLDownloads only if start returns; a throwing request is
            // reported as a failed completion and never takes a slot.
            try {
                factory.request(download).start()
                runningURLDownloads.add(download)
            } catch (e: Exception) {
                Log.error(e)
                download.notifyListenerOnDownloadComplete(false, e)
            }

            startNextDownload()
        }
    }

    /**
     * Resumes at once when nothing was running; otherwise it parks the continuation until
     * checkCancelCompletion has seen each listed download.
     */
    private suspend fun waitForCancelCompletion(downloads: Collection<URLDownload>) {
        return suspendCoroutine { continuation ->
            if (downloads.isEmpty()) {
                continuation.resume(Unit)
            } else {
                downloadsWaitingForCancel = downloads.toMutableList()
                cancelContinuation = continuation
            }
        }
    }

    private fun checkCancelCompletion(download: URLDownload) {
        if (downloadsWaitingForCancel?.contains(download) == true) {
            downloadsWaitingForCancel?.remove(download)
        }

        // Also true when no wait is pending, in which case the null continuation makes this a
        // no-op.
        if (downloadsWaitingForCancel.isNullOrEmpty()) {
            downloadsWaitingForCancel = null
            cancelContinuation?.resume(Unit)
            cancelContinuation = null
        }
    }

    // endregion

    // region - Listeners

    override fun onCancelCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            checkCancelCompletion(download)
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            // The slot is freed before startNextDownload tries to fill it.
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    // endregion

    /**
     * Cancels queued downloads with the same URL as the passed download, and enqueues it to be next in line.
     */
    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Cancel queued downloads for the same URL.
            val queuedDownloads = ArrayList(urlDownloads)
            // Matching downloads are only marked canceled and left in the deque; startNextDownload
            // discards them when polled.
            for (d in queuedDownloads) {
                if (d.url == download.url) {
                    d.cancel()
                }
            }
            // This posts a further task, so the download is added to the front after the current
            // task ends.
            queueDownload(download, addFirst = true)
        }
    }

    /**
     * Runs on the caller's thread, not the executor. A value such as 0 is logged and ignored,
     * leaving the limit unchanged. Raising the limit starts nothing by itself; the extra slots are
     * used on the next startNextDownload.
     */
    override fun setMaxConcurrentDownloads(maxConcurrency: Int) {
        if (maxConcurrency < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }
        this.maxConcurrency = maxConcurrency
    }

    public suspend fun shutDown() {
        // The body runs on a dispatcher built from backgroundExecutor, and suspending in
        // waitForCancelCompletion frees that thread so queued onCancelCompleted tasks can run.
        withOuterScopeContext(backgroundExecutor
            .asCoroutineDispatcher()) {
                Log.debug { "Shutting down queue: $name" }
                val cancelCompletions = cancelDownloads()
                waitForCancelCompletion(cancelCompletions)
                // The engine is shut down only after every running download has reported its
                // cancel.
                cronetEngine?.shutdown()
                cronetEngine = null
                requestFactory = null
                Log.debug { "Shutdown complete" }
            }
    }

    override fun toString(): String {
        return "URLDownloadQueue{" +
            "mURLDownloads=" + urlDownloads +
            ", mRunningURLDownloads=" + runningURLDownloads +
            ", mName='" + name + '\'' +
            ", mUrlDownloadFactory=" + urlDownloadFactory +
            ", mMaxConcurrency=" + maxConcurrency +
            '}'
    }
}

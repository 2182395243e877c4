/*
 * Runs issue downloads one at a time through an IssueDownloader and relays their progress and
 * outcome to a listener. A request either starts at once or waits in a FIFO queue, and the map
 * holds the download now running. Each download has a ProgressChangeHandler that is registered as
 * a local broadcast receiver only while it runs. When a download finishes, fails or is canceled,
 * cleanDownload drops it from both collections and starts the next queued one.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

internal class IssueDownloadCoordinator(
    context: Context,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>
) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * Pending downloads in arrival order; continueDownloads takes from the front.
     */
    private val queue = mutableListOf<Download>()
    /**
     * Downloads that have been started, keyed by issue ID; continueDownloads only starts a new one
     * when this map is empty.
     */
    private val downloadingIssues = mutableMapOf<UUID, Download>()

    fun downloadIssue(
        issueID: UUID,
        downloadValues: ContentValues,
        listener: DownloadProgressListener
    ): Cancelable {
        // A repeated request for an issue that is running or queued returns the same Download, so
        // callers share one cancel handle. A canceled one is replaced by a new Download.
        val existingDownload = downloadingIssues[issueID] ?: queue.find { it.uuid == issueID }
        if (existingDownload != null && !existingDownload.isCanceled) {
            return existingDownload
        }

        val progressChangeHandler = ProgressChangeHandler(issueID, listener) {
                cleanDownload(issueID)
            }
        val callbacks = object : IssueDownloader.DownloadCallbacks {
            private var onIssueReadyReceived = false

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                onIssueReadyReceived = true
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, e: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $e" }
                // Cleans up and reports failure only when the process ends before onIssueReady and
                // was not canceled; a canceled download is cleaned up by its own cancel function.
                if (!onIssueReadyReceived && !cancelled) {
                    cleanDownload(uuid)
                    // The flag lives on the shared handler, so this path skips the report when the
                    // handler already has notifiedError set.
                    if (!progressChangeHandler.notifiedError) {
                        progressChangeHandler.notifiedError = true
                        listener.editionDidFailDownload(uuid, e ?: java.lang.Exception("Download completed with an unknown error"))
                    }
                }
            }
        }

        // Only one issue downloads at a time; later requests wait in the queue.
        val isInProgress = downloadingIssues.isNotEmpty() || queue.isNotEmpty()
        // The lambda runs on cancel(): it marks the handler, asks the downloader to stop, frees
        // the slot and tells the listener.
        val download = Download(issueID, downloadValues, callbacks, progressChangeHandler) {
                progressChangeHandler.downloadWasCanceled()
                issueDownloader?.cancelDownload(issueID, false)
                cleanDownload(issueID)
                listener.editionDownloadCanceled(issueID)
            }
        if (isInProgress) {
            queue += download
        } else {
            startDownload(download)
        }
        // Starts the queue head when requests are queued but none is running.
        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }
        return download
    }

    private fun cleanDownload(uuid: UUID) {
        // Inside with, progressChangeHandler is the removed Download's own handler, not one from
        // downloadIssue.
        with(downloadingIssues.remove(uuid)) {
            if (this != null) broadcastManager.unregisterReceiver(progressChangeHandler)
        }

        with(queue.find { it.uuid == uuid }) {
            if (this != null) {
                broadcastManager.unregisterReceiver(progressChangeHandler)
                queue -= this
            }
        }

        // Promotes the next queued download once the slot is free.
        continueDownloads()
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) return
        val next = queue.firstOrNull() ?: return
        queue -= next
        startDownload(next)
    }

    /**
     * Read from the provider on each use, so it may be null at any call.
     */
    private val issueDownloader: IssueDownloader? get() = issueDownloaderProvider.get()

    private fun startDownload(download: Download) {
        // Registered before the map entry is added, so cleanDownload can unregister it on every
        // path.
        broadcastManager.registerReceiver(download.progressChangeHandler, ProgressChangeHandler.progressFilter)
        downloadingIssues += download.uuid to download
        val issueDownloader = issueDownloader
        if (issueDownloader == null) {
            // Failing through the callbacks runs cleanDownload, which starts the next queued
            // download. That one may fail the same way, one by one.
            download.downloadCallbacks.onDownloadProcessFinished(download.uuid, false, Exception("IssueDownloader not available"))
            return
        }
        issueDownloader.download(download.uuid, download.downloadValues, download.downloadCallbacks)
    }

    class Download(
        val uuid: UUID,
        val downloadValues: ContentValues,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {
        private var canceled: Boolean = false

        /**
         * Stays true once cancel() runs; downloadIssue then makes a new Download for the same ID.
         */
        override fun isCanceled() = canceled

        override fun cancel() {
            canceled = true
            cancelFunction()
        }
    }

    internal interface DownloadProgressListener {
        fun editionDownloadProgress(
            uuid: UUID,
            progress: Float,
            downloadedBytes: Long,
            expectedBytes: Long,
            isExtracting: Boolean
        )

        fun editionWillStartDownload(uuid: UUID)
        fun editionDidDownload(uuid: UUID)
        fun editionDidFailDownload(uuid: UUID, error: Throwable?)
        fun editionDownloadCanceled(uuid: UUID)
    }
}

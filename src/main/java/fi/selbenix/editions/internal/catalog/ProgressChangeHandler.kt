/*
 * Receives download broadcasts for one issue and forwards them to a DownloadProgressListener.
 * Intents carrying another UUID are ignored, and once downloadWasCanceled is called every later
 * broadcast is dropped. It remembers the first positive expected byte count so progress and
 * completion reports carry a stable total, and it clears that count when a download starts,
 * completes or ends. The ready, open-failed and stopped actions also invoke the downloadEnded
 * callback. progressFilter lists the six actions handled here, for registering the receiver.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank

import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit
) : BroadcastReceiver() {
    /**
     * Set after the first failure report so editionDidFailDownload fires at most once per handler;
     * nothing here clears it.
     */
    var notifiedError = false
    private var canceled: Boolean = false
    private var expectedTotalBytes: Long = 0L

    fun downloadWasCanceled() {
        canceled = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (canceled) return
        val action = intent.action
        val uuid = UUID.fromString(intent.getStringExtra("IssueDownloader-Extra-UUID"))
        if (issueId != uuid) return
        Log.verbose { "issue id: $uuid, action: $action" }
        when (action) {
            "IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE" -> {
                val progress = intent.getIntExtra("IssueDownloader-Extra-PROGRESS", 0)
                val downloadedBytes = intent.getFloatExtra("IssueDownloader-Extra-PROGRESS_DOWNLOADED_BYTES", 0f)
                val expectedBytes = intent.getFloatExtra("IssueDownloader-Extra-PROGRESS_EXPECTED_BYTES", 0f)
                // Only the first positive expected size is kept, so later broadcasts with a
                // different size don't change the reported total until it is reset.
                if (expectedTotalBytes == 0L && expectedBytes > 0f) {
                    expectedTotalBytes = expectedBytes.toLong()
                }
                // Progress arrives as a percent and is passed on as a fraction, e.g. 45 becomes
                // 0.45; the float byte count is truncated to a long.
                listener.editionDownloadProgress(
                    uuid,
                    progress.toFloat() / 100f,
                    downloadedBytes.toLong(),
                    expectedTotalBytes,
                    false
                )
            }

            "IssueDownloader-Action-DOWNLOAD_COMPLETED" -> {
                // Completion reports full progress with downloaded bytes equal to the stored
                // total, which is 0 if no positive size was ever received.
                listener.editionDownloadProgress(
                    uuid,
                    1.0f,
                    expectedTotalBytes,
                    expectedTotalBytes,
                    true
                )
                expectedTotalBytes = 0L
            }

            "IssueDownloader-Action-DOWNLOAD_STARTING" -> {
                expectedTotalBytes = 0L
                listener.editionWillStartDownload(uuid)
            }

            "IssueDownloader-Action-ISSUE_READY" -> {
                onDownloadEnded()
                listener.editionDidDownload(uuid)
            }

            "IssueDownloader-Action-ISSUE_OPEN_FAILED" -> {
                onDownloadEnded()
                val error = intent.getStringExtra("IssueDownloader-Extra-MESSAGE")
                    .ifNotNullOrBlank()?.let { Exception(it) }
                if (!notifiedError) {
                    listener.editionDidFailDownload(uuid, error)
                    notifiedError = true
                }
            }

            "IssueDownloader-Action-STOPPED" -> onDownloadEnded()
        }
    }

    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0L
    }

    companion object {
        @JvmStatic
        val progressFilter: IntentFilter
            get() = IntentFilter("IssueDownloader-Action-DOWNLOAD_PROGRESS_CHANGE").apply {
                addAction("IssueDownloader-Action-ISSUE_OPEN_FAILED")
                addAction("IssueDownloader-Action-ISSUE_READY")
                addAction("IssueDownloader-Action-STOPPED")
                addAction("IssueDownloader-Action-DOWNLOAD_STARTING")
                addAction("IssueDownloader-Action-DOWNLOAD_COMPLETED")
            }
    }
}

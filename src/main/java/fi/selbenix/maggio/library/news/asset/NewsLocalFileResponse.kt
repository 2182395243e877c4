/*
 * Builds WebView resource responses for local files that may not exist yet. create wraps a
 * BlockingFileInputStream in a WebResourceResponse and returns at once. Meanwhile, a task
 * scheduled on executor opens the file if it is present, or else registers a LocalFileObserver
 * whose callback opens it. Until then, reads on the stream block for up to 60 seconds.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class NewsLocalFileResponse {
    companion object Factory {
        fun create(
            filePath: String,
            mimeType: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): WebResourceResponse? {
            val inputStream = createFileWaitingInputStream(filePath, executor, callbackExecutor)
            // With a null encoding, WebResourceResponse leaves character decoding to WebView.
            return WebResourceResponse(mimeType, null, inputStream)
        }

        private fun loadFromDisk(
            filePath: String,
            inputStream: BlockingFileInputStream,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ) {
            val newFile = File(filePath)
            if (newFile.exists()) {
                inputStream.fileIsOnDisk(newFile)
            } else {
                // The file is opened only inside this callback; if the callback never runs, the
                // stream's read times out and reports end of stream.
                LocalFileObserver(filePath, executor, callbackExecutor) {
                    inputStream.fileIsOnDisk(newFile)
                }
            }
        }

        @Suppress("InputStreamResourceLeak")
        fun createFileWaitingInputStream(
            filePath: String,
            executor: ScheduledExecutorService,
            callbackExecutor: Executor,
        ): InputStream {
            val inputStream = BlockingFileInputStream()

            // Scheduling the disk check keeps file access off the calling thread and lets the
            // stream be returned before any loading starts.
            executor.schedule({ loadFromDisk(filePath, inputStream, executor, callbackExecutor) }, 1, TimeUnit.MILLISECONDS)
            return inputStream
        }
    }
}

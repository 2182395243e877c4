/*
 * Streams the body of a Cronet request into the download's destination file, or into memory when
 * it has none, and reports the result to the download and a completion listener. Cronet drives the
 * callbacks in order: any redirects, then onResponseStarted, then repeated onReadCompleted calls,
 * and finally success, failure or cancel. Cancels this class starts itself record a CancelReason,
 * so onCanceled can turn them into success or failure. A write error sets a flag in the same way.
 * The timeout handler is told of each stage, and the retry handler may take over redirects and
 * failures.
 */
package fi.selbenix.common.urldownload

import androidx.annotation.VisibleForTesting

import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCaseInsensitive

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.WritableByteChannel

import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Instances come only from the companion's callback(), which first makes sure the destination's
 * parent directory exists.
 */
class CronetRequestCallback private constructor(
    private val download: URLDownload,
    private val retryHandler: CronetRetryHandler,
    private val timeoutHandler: CronetRequestTimeoutHandler,
    private var listener: CronetRequestCompletionListener
) : UrlRequest.Callback() {

    /**
     * Taken from the Content-Length header; it stays 0 when the header is missing or has no
     * values. It is used as the progress total and for the full-file check.
     */
    private var contentLength: Long = 0

    enum class CancelReason {
        UNSATISFIABLE_RANGE,
        FULL_FILE_ON_DISK,
        SKIP_BODY_DOWNLOAD
    }

    /**
     * Set just before this class cancels the request itself. When it is null, the cancel came from
     * the download being canceled or from the timeout handler.
     */
    private var cancelReason: CancelReason? = null
    private var outputStream: OutputStream? = null
    private var receiveChannel: WritableByteChannel? = null
    /**
     * Running total of bytes written across all reads, passed to onProgressUpdate.
     */
    private var receivedBytes: Long = 0
    /**
     * Checked in onCanceled before cancelReason, so a write error always ends as a failed
     * download.
     */
    private var writeFailed = false

    override fun onRedirectReceived(request: UrlRequest?, info: UrlResponseInfo?, newLocationUrl: String?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }
        Log.verbose { "Redirect: ${download.url} -> $newLocationUrl" }
        // This is null when either URL is missing, and then the redirect is not blocked. Only an
        // explicit false from shouldAllowRedirect throws.
        val allowRedirect = info?.url?.let { newLocationUrl?.let { safeNewLocationUrl ->
            shouldAllowRedirect(URL(it), safeNewLocationUrl)
        } } ?: null
        if (allowRedirect == false) {
            throw IOException("HTTP scheme changed, not allowing redirect")
        }
        // A non-null result means the retry handler will issue its own request, so this one is
        // canceled before that action runs.
        val cookieRedirection = retryHandler.cookieRedirectRequest(info, newLocationUrl)
        if (cookieRedirection != null) {
            // Cancel this request and let the retry handler take over the redirect.
            request?.cancel()
            cookieRedirection.invoke()
            return
        }
        request?.followRedirect()
    }

    @VisibleForTesting
    fun shouldAllowRedirect(previousUrl: URL, newLocationUrl: String?): Boolean {
        val newUrl = URL(previousUrl, newLocationUrl)
        val hasSameScheme = previousUrl.protocol == newUrl.protocol
        val upgradeFromHttpToHttps = previousUrl.protocol == "http" && newUrl.protocol == "https"

        // Only allow the same scheme, or an upgrade from HTTP to HTTPS.
        return hasSameScheme || upgradeFromHttpToHttps
    }

    override fun onResponseStarted(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didReceiveResponse()
        if (download.isCanceled) {
            request?.cancel()
            return
        }
        Log.verbose { "${download.url}: $info" }
        info?.allHeaders?.let { download.responseHeaders = HeaderUtils.getFlattenedHeaderFields(it) }
        info?.let { download.httpStatusCode = it.httpStatusCode }
        info?.allHeaders?.let { it.getCaseInsensitive("ETag")?.let { etags ->
            download.etag = etags.firstOrNull()
        } }
        info?.allHeaders?.getCaseInsensitive("Content-Length")?.let {
            contentLength = it.firstOrNull()?.toLong() ?: 0
        }
        download.setExpectedContentLength(contentLength)
        download.notifyListenerOnReceivedResponse()

        // HTTP 416: the requested range can't be satisfied.
        if (info != null && info.httpStatusCode == 416) {
            // onCanceled turns this into a failure with UnsatisfiableRangeException and asks for a
            // full-file check on the next retry.
            cancelReason = CancelReason.UNSATISFIABLE_RANGE
            request?.cancel()
            return
        }
        if (retryHandler.isFullFileOnDisk(contentLength)) {
            // The whole file is already on disk, nothing left to download.
            cancelReason = CancelReason.FULL_FILE_ON_DISK
            request?.cancel()
            return
        }
        if (!shouldDownloadBody()) {
            cancelReason = CancelReason.SKIP_BODY_DOWNLOAD
            request?.cancel()
            return
        }
        // The stream and channel must exist before the first read, because onReadCompleted writes
        // into receiveChannel. A single 64 KiB direct buffer is reused for every read.
        prepareDownload()
        request?.read(ByteBuffer.allocateDirect(READ_BUFFER_SIZE))
        val outputStream = this.outputStream
        // When resuming, the file was opened in append mode. A 206 keeps the existing bytes, but a
        // 200 on a resumable download truncates them. For example, if 500 bytes are on disk and
        // the status is 200, the file restarts at 0.
        if (outputStream is FileOutputStream &&
                // Unless this is a resumed partial (206) response, the file is written from scratch.
                (!download.canTryResume() || download.httpStatusCode != 206)) {
            // Chop off the existing file before we start writing to it.
            outputStream.channel.truncate(0)
        }
        timeoutHandler.didStartReading()
    }

    private fun shouldDownloadBody(): Boolean {
        return download.responseInterceptor.shouldDownloadBody(
            download.httpStatusCode,
            download.requestMethod,
            download.responseHeaders
        )
    }

    /**
     * Append mode is used only when a resume is possible. With no destination file, bytes collect
     * in memory and closeOutputStream moves them into downloadedBytes.
     */
    private fun prepareDownload() {
        val outputStream = download.destinationFile?.let {
            FileOutputStream(it, download.canTryResume())
        } ?: ByteArrayOutputStream()
        this.outputStream = outputStream
        this.receiveChannel = Channels.newChannel(outputStream)
    }

    /**
     * After flip, position is 0 and limit is the byte count. The channel then writes the bytes and
     * advances the position. For example, 3000 bytes read means the position goes from 0 to 3000,
     * and 3000 is added to receivedBytes. Clear then readies the buffer for the next read.
     */
    override fun onReadCompleted(request: UrlRequest?, info: UrlResponseInfo?, byteBuffer: ByteBuffer?) {
        timeoutHandler.didRead()
        if (download.isCanceled) {
            request?.cancel()
            return
        }
        byteBuffer?.flip()
        try {
            receiveChannel?.write(byteBuffer)
        } catch (e: IOException) {
            Log.error(e)
            writeFailed = true
            request?.cancel()
            return
        }
        receivedBytes += byteBuffer?.position() ?: 0
        download.onProgressUpdate(receivedBytes, contentLength)
        byteBuffer?.clear()
        request?.read(byteBuffer)
    }

    /**
     * Also called directly from onCanceled for FULL_FILE_ON_DISK and SKIP_BODY_DOWNLOAD. The
     * stream is closed before the cancel check, so bytes held in memory are still stored.
     */
    override fun onSucceeded(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) {
            return
        }
        Log.debug { "Download completed successfully, URL: ${download.url}, status: ${download.httpStatusCode}" }
        download.notifyListenerOnDownloadComplete(true, null)
        listener.onDownloadCompleted(download)
    }

    /**
     * If the retry handler returns an action, it runs instead of reporting completion, and the
     * listener is not told that the download ended.
     */
    override fun onFailed(request: UrlRequest?, info: UrlResponseInfo?, error: CronetException?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        if (download.isCanceled) {
            return
        }
        retryHandler.retryRequest(error)?.let {
            it.invoke()
            return
        }
        Log.debug { "Download failed for URL: ${download.url}" }
        download.notifyListenerOnDownloadComplete(false, error)
        listener.onDownloadCompleted(download)
    }

    /**
     * onCancelCompleted fires on every cancel, including internal ones. After that, a user cancel
     * ends here, and the other cases are then turned into a success or failure.
     */
    override fun onCanceled(request: UrlRequest?, info: UrlResponseInfo?) {
        timeoutHandler.didComplete()
        closeOutputStream(outputStream)
        listener.onCancelCompleted(download)
        if (download.isCanceled) {
            return
        }
        if (writeFailed) {
            Log.debug { "Download failed writing to destination, URL: ${download.url}" }
            download.notifyListenerOnDownloadComplete(false, null)
            listener.onDownloadCompleted(download)
            return
        }
        when (cancelReason) {
            CancelReason.FULL_FILE_ON_DISK -> {
                download.onProgressUpdate(contentLength, contentLength)
                onSucceeded(request, info)
            }
            CancelReason.SKIP_BODY_DOWNLOAD -> {
                onSucceeded(request, info)
            }
            // A cancel with no reason and no timeout reports nothing beyond onCancelCompleted.
            null -> {
                // If this was cancelled by the request timeout handler, end the download as having failed.
                // Don't do this on other cancels.
                if (download.didTimeout()) {
                    onFailed(request, info, TimeoutException())
                }
            }
            CancelReason.UNSATISFIABLE_RANGE -> {
                Log.debug { "Failing request due to unsatisfiable range." }
                download.setCheckForFullFileInNextRetry(true)
                onFailed(request, info, UnsatisfiableRangeException())
            }
        }
    }

    /**
     * Does nothing for a null stream, which is the case when the request was canceled before
     * prepareDownload ran.
     */
    private fun closeOutputStream(outputStream: OutputStream?) {
        if (outputStream is ByteArrayOutputStream) {
            download.downloadedBytes = outputStream.toByteArray()
            outputStream.close()
        } else if (outputStream is FileOutputStream) {
            with(outputStream) {
                flush()
                close()
            }
        }
    }

    companion object {
        private const val READ_BUFFER_SIZE = 65536

        /**
         * Returns null when the parent directory is missing and cannot be created, so no request
         * callback is made for that download.
         */
        internal fun callback(
            download: URLDownload,
            retryHandler: CronetRetryHandler,
            timeoutHandler: CronetRequestTimeoutHandler,
            listener: CronetRequestCompletionListener
        ): CronetRequestCallback? {
            download.destinationFile?.parentFile?.apply {
                if (!exists() && !mkdirs()) {
                    Log.error { "Could not create parent directory for file at: $this" }
                    return null
                }
            }
            return CronetRequestCallback(download, retryHandler, timeoutHandler, listener)
        }
    }
}

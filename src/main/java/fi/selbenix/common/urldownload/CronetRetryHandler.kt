/*
 * Decides how a failed or redirected download is sent again. Each decision returns a closure that
 * builds and starts a new request through the factory, or null when there should be no retry. The
 * same instance is passed to every re-created request, so retryCount accumulates over the whole
 * download. Cookie redirects do not use up retries.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

internal class CronetRetryHandler(private val download: URLDownload,
                                  private val requestFactory: CronetRequestFactory) {
    private var retryCount = 0
    /**
     * A negative maxRetryCount on the download selects the default.
     */
    private val maxRetryCount = if (download.maxRetryCount >= 0) {
        download.maxRetryCount
    } else {
        // ( retryCount < maxRetryCount ) to retry
        // 3 retries at most
        3
    }

    /**
     * Returns null when there is no URL or no Set-Cookie header. Otherwise it joins all Set-Cookie
     * values with ";" and sets them as the Cookie header right away, before the closure runs.
     */
    fun cookieRedirectRequest(info: UrlResponseInfo?, url: String?): (() -> Unit)? {
        if (url == null) {
            return null
        }

        return info?.allHeaders?.get("Set-Cookie")
            ?.joinToString(";")
            ?.let { cookie ->
                download.setRequestHeader("Cookie", cookie)
                return { requestFactory.request(download = download, retryHandler = this, altUrlString = url).start() }
            }
    }

    /**
     * The count is raised before the cause is checked, so the hostname and disconnected cases
     * below also use up an attempt.
     */
    fun retryRequest(exception: CronetException?): (() -> Unit)? {
        if (retryCount < maxRetryCount) {
            retryCount++
            if (exception is UnsatisfiableRangeException &&
                download.checkForFullFileInNextRetry()
            ) {
                // The range could not be met, so the next request asks for one byte before the end
                // of the partial file to see whether the file is already complete.
                Log.debug { "Checking if file already exists on disk in full" }
                return {
                    requestFactory.request(download = download,
                                           retryHandler = this,
                                           partialContentOnDiskRetry = true).start()
                }
            }

            if (exception is NetworkException) {
                Log.debug { "Retrying immediately" }
                if (exception.immediatelyRetryable()) {
                    return {
                        requestFactory.request(download = download, retryHandler = this).start()
                    }
                }

                if ((exception.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED) ||
                    (exception.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED)
                ) {
                    // There's a good chance we'll get this exception again
                    return null
                }
            }

            return {
                // Backoff grows linearly: retryCount 1 waits 1 s, 2 waits 3 s and 3 waits 5 s. The
                // sleep blocks whatever thread runs the closure.
                val retryTime = 2 * retryCount.toLong() - 1
                Log.debug { "Retrying after $retryTime seconds." }
                try {
                    Thread.sleep(retryTime * 1000)
                } catch (throwable: Throwable) {
                    // An interrupted sleep is logged, and the retry still goes ahead.
                    Log.warn(throwable)
                }
                requestFactory.request(download = download, retryHandler = this).start()
            }
        }
        return null
    }

    /**
     * True only when the full-file check is on and exactly one byte came back, which matches the
     * one-byte-early Range from partialContentOnDiskRetry.
     */
    fun isFullFileOnDisk(bytesDownloaded: Long): Boolean {
        return download.checkForFullFileInNextRetry() &&
                bytesDownloaded == 1L
    }
}

/*
 * Runs a URLDownload through a download queue as a conditional request, using an ETag that a
 * Delegate supplies and stores. download() sends the delegate's ETag in If-None-Match, turns off
 * resuming, attaches a completion listener and queues the request. On completion, the listener
 * classifies the outcome with result(). It saves the new ETag only on SUCCESS, logs on FAILED, and
 * then reports to the delegate. An isDownloading flag makes download() ignore further calls until
 * the current request completes.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.HttpURLConnection

/**
 * Class abstracting a URL download request with `ETag` http header field caching support.
 */
class EtagDownload(private val download: URLDownload,
                   private val downloadQueue: IUrlDownloadQueue) {

    interface Delegate {
        fun getEtag(): String?
        fun setEtag(etag: String?)
        fun onDownloadCompleted(download: URLDownload, result: Result)
    }

    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED
    }

    private var isDownloading = false

    fun download(delegate: Delegate) {
        // A call made while a request is in flight returns without queuing, so its delegate is
        // never notified.
        if (isDownloading) {
            return
        }
        isDownloading = true

        val theirEtag = delegate.getEtag()
        download.setRequestHeader("If-None-Match", theirEtag)
        download.setCanTryResume(false)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                isDownloading = false

                val result = result(download, success)
                if (result == Result.SUCCESS) {
                    delegate.setEtag(download.etag)
                }
                if (result == Result.FAILED) {
                    Log.error(e ?: Exception("Unknown error in download. HTTP status code: ${download.httpStatusCode}"))
                }

                delegate.onDownloadCompleted(download, result)
            }
        })

        downloadQueue.queueDownload(download)
    }

    companion object {
        fun result(download: URLDownload, success: Boolean): Result {
            val is200: Boolean = download.httpStatusCode == HttpURLConnection.HTTP_OK
            val is206: Boolean = download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL
            val is304: Boolean = download.httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED

            // A success flag with status 200 or 206 yields SUCCESS; otherwise 304 yields
            // NOT_MODIFIED even when success is false, and any other status, such as 500, yields
            // FAILED.
            return if (success && (is200 || is206)) {
                Result.SUCCESS
            } else {
                if (is304) {
                    Result.NOT_MODIFIED
                } else {
                    Result.FAILED
                }
            }
        }
    }
}

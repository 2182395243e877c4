/*
 * Turns a URLDownload into a Cronet UrlRequest and wraps it in a Request that the caller starts.
 * request creates a fresh timeout handler and passes it to cronetRequest. cronetRequest sets the
 * URL, method, headers, a resume Range header and any upload body, then stores a cancel wrapper on
 * the download. Retry handlers call request again with themselves as the handler, so one retry
 * count carries across attempts.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.utils.getCaseInsensitive
import java.util.concurrent.Executor
import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import org.chromium.net.apihelpers.UploadDataProviders

internal class CronetRequestFactory(private val engine: CronetEngine,
                                    private val requestExecutor: Executor,
                                    private val listener: CronetRequestCompletionListener) {
    /**
     * JvmOverloads lets Java callers leave out the trailing defaulted arguments.
     */
    @JvmOverloads
    fun request(download: URLDownload,
                retryHandler: CronetRetryHandler? = null,
                partialContentOnDiskRetry: Boolean = false,
                altUrlString: String? = null): Request {
        // Each attempt gets its own timeout handler, and its init clears the download's timed-out
        // flag.
        val timeoutHandler = CronetRequestTimeoutHandler(download)
        return Request(download,
                       cronetRequest(download, retryHandler, timeoutHandler, partialContentOnDiskRetry, altUrlString),
                       timeoutHandler)
    }

    private fun cronetRequest(download: URLDownload,
                              retryHandler: CronetRetryHandler?,
                              timeoutHandler: CronetRequestTimeoutHandler,
                              partialContentOnDiskRetry: Boolean,
                              altUrlString: String?): UrlRequest {
        // A first attempt gets a new retry handler bound to this factory, starting at zero
        // retries, while retries reuse the handler they pass in.
        val callback = CronetRequestCallback.callback(download,
                                                      retryHandler ?: CronetRetryHandler(download, this),
                                                      timeoutHandler,
                                                      listener)
        // altUrlString, which the cookie redirect retry passes in, replaces the download's own URL
        // for this attempt only.
        val builder = engine.newUrlRequestBuilder(altUrlString ?: download.url.toString(),
                                                  callback,
                                                  requestExecutor)
            .setHttpMethod(download.requestMethodString())

        // Headers whose value is null are skipped, and keys and values both go through
        // lossyConvertToAscii before they are added.
        download.requestHeaders?.apply {
            keys.forEach { key ->
                (get(key)?.let { value -> Pair(key, value) })?.let { (key, value) ->
                    builder.addHeader(HeaderUtils.lossyConvertToAscii(key), HeaderUtils.lossyConvertToAscii(value))
                }
            }
        }

        download.destinationFile?.let { destinationFile ->
            if (destinationFile.exists() && download.canTryResume()) {
                val length =  destinationFile.length()
                if (length > 0) {
                    // With 1000 bytes on disk, the header is bytes=1000- on a normal resume and
                    // bytes=999- when partialContentOnDiskRetry is set.
                    val bytes =
                        length - if (partialContentOnDiskRetry) {
                            1 // make request for Range bigger than current partially downloaded file
                        } else {
                            0
                        }

                    // The offset that was requested is recorded on the download so it matches the
                    // Range header sent.
                    download.rangeBeginValue = bytes
                    builder.addHeader("Range", "bytes=${bytes}-")
                }
            }
        }

        download.bytesToUpload?.apply {
            // If 'Content-Type' was not specified, fill it in.
            if (download.requestHeaders?.getCaseInsensitive("content-type") == null) {
                if (download.contentType != null) {
                    // 'Content-Type' was set explicitly.
                    builder.addHeader("Content-Type", download.contentType)
                } else {
                    // Set the default MIME type for arbitrary binary data (RFC 2046).
                    builder.addHeader("Content-Type", "application/octet-stream")
                }
            }
            // Inside apply, this is bytesToUpload, and the provider's reads run on
            // requestExecutor.
            builder.setUploadDataProvider(UploadDataProviders.create(this), requestExecutor)
        }

        val result = builder.build()
        // This replaces the previous attempt's handle, so cancelling the download reaches the
        // request currently in flight.
        download.networkRequest = CancelableCronetRequest(result)
        return result
    }
}

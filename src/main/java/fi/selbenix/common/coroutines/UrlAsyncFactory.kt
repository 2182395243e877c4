/*
 * Exposes the callback-based download queue as suspending calls. Every public method ends in make,
 * which builds a URLDownload and copies the request's method, headers, content type, upload bytes
 * and timeout onto it. It then resumes the caller from the completion callback, and cancelling the
 * caller cancels the download. The public methods cast make's result to the response type they
 * promise.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

public class UrlAsyncFactory(private val queue: IUrlDownloadQueue) : UrlAsyncFactoryInterface {

    override suspend fun makeMemory(url: String): UrlDownloadResponse.Memory {
        // The URL constructor rejects a malformed string before anything is queued.
        val request = UrlDownloadRequest(URL(url))
        return make(request) as UrlDownloadResponse.Memory
    }

    override suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File {
        // Fails with IllegalArgumentException when no destination file is set, so nothing is
        // downloaded.
        require(request.destinationFile != null)
        return make(request) as UrlDownloadResponse.File
    }

    override suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory {
        return make(request) as UrlDownloadResponse.Memory
    }

    private suspend fun make(request: UrlDownloadRequest): UrlDownloadResponse =
        suspendCancellableCoroutine { continuation ->
            val destinationFile = request.destinationFile
            // If downloadToFile yields null, the download goes to memory instead.
            val urlDownload: URLDownload = (if (destinationFile != null) {
                queue.urlDownloadFactory.downloadToFile(request.url, destinationFile)
            } else {
                null
            }) ?: queue.urlDownloadFactory.downloadToMemory(request.url)

            urlDownload.setRequestMethod(request.method)

            request.headers?.forEach { (key, value) ->
                urlDownload.setRequestHeader(key, value)
            }

            request.contentType?.let { urlDownload.setContentType(it) }
            request.bytesToUpload?.let { urlDownload.setBytesToUpload(it) }
            request.timeoutInMilliseconds?.let { urlDownload.setCallTimeout(it.toInt()) }

            urlDownload.setListener(object : URLDownload.Listener() {

                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A cancelled caller has already been resumed with a cancellation, so the
                    // result is dropped here.
                    if (continuation.isCancelled) {
                        return
                    }

                    if (success) {
                        // The response type is chosen by whether the request names a destination
                        // file, the same check make used when building the download.
                        continuation.resume(
                            if (request.destinationFile != null) {
                                UrlDownloadResponse.File.make(download)
                            } else {
                                UrlDownloadResponse.Memory.make(download)
                            }
                        )
                    } else {
                        // The message carries the URL and the exception's message, which reads
                        // null when no exception was given.
                        continuation.resumeWithException(
                            Exception("Download failed: ${request.url} - ${exception?.localizedMessage}")
                        )
                    }
                }
            })

            continuation.invokeOnCancellation {
                urlDownload.cancel()
            }

            // The download is queued last, after the listener and cancellation handler are in
            // place, so a fast completion or early cancellation is not missed.
            queue.queueDownload(urlDownload)
        }
}

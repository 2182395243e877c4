package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import io.reactivex.Single

/**
 * Factory to construct single observables for URL requests, emitting either file or memory outcome.
 *
 * @param make intercept for custom URL download response construction before emitting.
 */
class UrlSingleFactory(private val make: (UrlDownloadRequest) -> Single<UrlDownloadResponse>) {

    /**
     * Build single observable that completes with [UrlDownloadResponse.File] or errors with
     * [DownloadError]. Note that relevant file url download request params must be given through
     * [UrlDownloadRequest.destinationFile].
     *
     * @param request organizing relevant URL download configurables for creating [URLDownload]. Note
     * that non-topical customizable parameters are missing, e.g. progress listening. If more
     * advanced URL downloads are needed, construct separate usages of the queue.
     * @return single observable that completes with [UrlDownloadResponse.File] or
     * errors with [DownloadError].
     */
    fun makeFileSingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.File> {
        require(request.destinationFile != null)

        @Suppress("UNCHECKED_CAST")
        return this.make(request).map { it as UrlDownloadResponse.File }
    }

    /**
     * Build single observable that completes with [UrlDownloadResponse.Memory] or errors with
     * [DownloadError]. Note that relevant memory url download request params must be given
     * through [UrlDownloadRequest].
     *
     * @param request organizing relevant URL download configurables for creating [URLDownload].
     *
     * Note that non-topical customizable parameters are missing, e.g. progress listening. If more
     * advanced URL downloads are needed, construct separate usages of the queue.
     * @return single observable that completes with [UrlDownloadResponse.Memory] or
     * errors with [DownloadError].
     */
    fun makeMemorySingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.Memory> {
        @Suppress("UNCHECKED_CAST")
        return this.make(request).map { it as UrlDownloadResponse.Memory }
    }

    companion object {
        /**
         * Construct [UrlSingleFactory] with reasonable defaults.
         *
         * @param queue to enqueue [URLDownload] instances for URL download functionality.
         * @return already constructed ready to use completely equipped factory instance.
         */
        fun make(queue: IUrlDownloadQueue): UrlSingleFactory =
            UrlSingleFactory { request -> makeSingle(queue, request) }

        private fun makeSingle(
            queue: IUrlDownloadQueue,
            request: UrlDownloadRequest
        ): Single<UrlDownloadResponse> {
            var currentDownload: Cancelable? = null

            return Single.create<UrlDownloadResponse> { emitter ->
                // falls back to an in-memory download when no file download could be created
                val download: URLDownload = request.destinationFile?.let { destinationFile ->
                    queue.urlDownloadFactory.downloadToFile(request.url, destinationFile)
                } ?: queue.urlDownloadFactory.downloadToMemory(request.url)

                download.setRequestMethod(request.method)

                // download customizables
                val headers = request.headers
                if (headers != null) {
                    for ((key, value) in headers) {
                        download.setRequestHeader(key, value)
                    }
                }
                val contentType = request.contentType
                if (contentType != null) {
                    download.setContentType(contentType)
                }
                val bytesToUpload = request.bytesToUpload
                if (bytesToUpload != null) {
                    download.setBytesToUpload(bytesToUpload)
                }
                val timeoutInMilliseconds = request.timeoutInMilliseconds
                if (timeoutInMilliseconds != null) {
                    download.setCallTimeout(timeoutInMilliseconds.toInt())
                }
                download.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(
                        download: URLDownload,
                        success: Boolean,
                        exception: Exception?
                    ) {
                        currentDownload = null

                        if (!emitter.isDisposed) {
                            if (success) {
                                val response: UrlDownloadResponse = if (request.destinationFile != null) {
                                    UrlDownloadResponse.File.make(download)
                                } else {
                                    UrlDownloadResponse.Memory.make(download)
                                }
                                emitter.onSuccess(response)
                            } else {
                                emitter.onError(DownloadError(request.url, exception ?: Exception("Download failed: ${request.url}")))
                            }
                        }
                    }
                })

                queue.queueDownload(download, request.prioritized)
                currentDownload = download
            }.doOnDispose {
                currentDownload?.cancel()
            }
        }
    }
}

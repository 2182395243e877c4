/*
 * Suspending URL downloads: the memory variants return the body as bytes, and makeFile returns the
 * response written to the request's file.
 */
package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse

public interface UrlAsyncFactoryInterface {
    suspend fun makeMemory(url: String): UrlDownloadResponse.Memory
    suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory
    suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File
}

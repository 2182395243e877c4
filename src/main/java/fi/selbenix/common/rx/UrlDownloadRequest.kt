package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * The configurables of one URL download made through [UrlSingleFactory] or
 * [fi.selbenix.common.coroutines.UrlAsyncFactory]. With a [destinationFile] the response body is written to
 * that file, otherwise it is kept in memory. A request body is given as [bytesToUpload], or as `body` text
 * or bytes.
 */
data class UrlDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val timeoutMs: Int? = null,
    val destinationFile: File? = null,
    val prioritized: Boolean = false,
) {
    constructor(
        url: URL,
        method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
        headers: Map<String, String>? = null,
        contentType: ContentType? = null,
        body: String?,
        timeoutMs: Int? = null,
    ) : this(url, method, headers, contentType, body?.toByteArray(Charsets.UTF_8), timeoutMs)

    constructor(
        url: URL,
        method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
        headers: Map<String, String>? = null,
        contentType: ContentType? = null,
        body: ByteArray,
        timeoutMs: Int? = null,
    ) : this(url, method, headers, contentType, bytesToUpload = body, timeoutMs = timeoutMs)

    val timeoutInMilliseconds: Long?
        get() = timeoutMs?.toLong()
}

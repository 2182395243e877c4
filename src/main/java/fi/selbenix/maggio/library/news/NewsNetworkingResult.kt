/*
 * Sealed outcome of a fetch: an open content stream with its MIME type, a caught exception, an
 * HTTP status code, or ContentError.
 */
package fi.selbenix.maggio.library.news

import java.io.InputStream

sealed class NewsNetworkingResult {
    data class Ok(val content: InputStream, val mimeType: String) : NewsNetworkingResult()
    data class DownloadError(val exception: Exception) : NewsNetworkingResult()
    data class HttpError(val responseCode: Int) : NewsNetworkingResult()
    data object ContentError : NewsNetworkingResult()
}

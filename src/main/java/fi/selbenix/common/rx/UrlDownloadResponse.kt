package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

/**
 * The outcome of a successful URL download: the HTTP status, the response headers and either the file the
 * body was written to ([File]) or the body itself ([Memory]).
 */
sealed class UrlDownloadResponse(
    val statusCode: Int,
    val headers: Map<String, String>,
) {
    /**
     * Value of the response header [name], matched case-insensitively.
     */
    fun responseHeader(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    class File(statusCode: Int, headers: Map<String, String>, val file: java.io.File) :
        UrlDownloadResponse(statusCode, headers) {
        companion object {
            fun make(download: URLDownload): File =
                File(download.httpStatusCode, download.responseHeaders.orEmpty(), download.destinationFile)
        }
    }

    class Memory(statusCode: Int, headers: Map<String, String>, val bytes: ByteArray) :
        UrlDownloadResponse(statusCode, headers) {
        companion object {
            fun make(download: URLDownload): Memory =
                Memory(download.httpStatusCode, download.responseHeaders.orEmpty(), download.downloadedBytes)
        }
    }
}

/*
 * Maps a ContentType or ETag onto the download's request headers. The stored contentType is used
 * only for uploads that have no Content-Type header.
 */
package fi.selbenix.common.urldownload

fun URLDownload.setAccept(contentType: ContentType) {
    setRequestHeader("Accept", contentType.typeName)
}

fun URLDownload.setContentType(contentType: ContentType) {
    this.contentType = contentType.typeName
}

fun URLDownload.setIfNoneMatch(etag: String?) {
    setRequestHeader("If-None-Match", etag)
}

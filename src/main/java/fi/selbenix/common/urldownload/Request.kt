/*
 * Pairs a built Cronet request with its timeout handler, so starting also arms the timeouts. A
 * download that was already canceled, for example by a pending retry closure, issues nothing.
 */
package fi.selbenix.common.urldownload

import org.chromium.net.UrlRequest

internal class Request(private val download: URLDownload,
                        private val request: UrlRequest,
                        private val timeoutHandler: CronetRequestTimeoutHandler) {
    fun start() {
        if (!download.isCanceled) {
            request.start()
            timeoutHandler.enableTimeouts(request)
        }
    }
}

package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable

import org.chromium.net.UrlRequest

class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    override var isCanceled: Boolean = false
        private set

    override fun cancel() {
        isCanceled = true
        request.cancel()
    }
}

/*
 * Wraps a Cronet UrlRequest as a Cancelable and records locally that cancel was called, so
 * isCanceled reports it.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable

import org.chromium.net.UrlRequest

class CancelableCronetRequest(private val request: UrlRequest) : Cancelable {
    private var canceled: Boolean = false

    override fun isCanceled(): Boolean = canceled

    override fun cancel() {
        canceled = true
        request.cancel()
    }
}

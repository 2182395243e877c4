/*
 * Enforces connect, read and call timeouts for one Cronet request through delayed callbacks on the
 * main looper. enableTimeouts arms the connect and call timers once the request has started. Each
 * response or read event clears all timers and re-arms only the read and call timers, so the
 * connect timer lasts only until the first data arrives. didComplete clears everything, and a
 * timer that fires marks the download as timed out and cancels the request.
 */
package fi.selbenix.common.urldownload

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.utils.postDelayed
import org.chromium.net.UrlRequest

internal class CronetRequestTimeoutHandler(private val urlDownload: URLDownload) {
    private var connectTimeoutHandler: Handler? = null
    private var readTimeoutHandler: Handler? = null
    private var callTimeoutHandler: Handler? = null
    private var request: UrlRequest? = null

    init {
        urlDownload.setDidTimeout(false)
    }

    /**
     * The handlers are created only here, so events that come before this call arm nothing.
     */
    fun enableTimeouts(request: UrlRequest) {
        this.request = request

        connectTimeoutHandler = Handler(Looper.getMainLooper())
        readTimeoutHandler = Handler(Looper.getMainLooper())
        callTimeoutHandler = Handler(Looper.getMainLooper())

        connectTimeoutHandler?.postDelayed(connectTimeout) {
            timeout()
        }

        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun clearTimeouts() {
        connectTimeoutHandler?.removeCallbacksAndMessages(null)
        readTimeoutHandler?.removeCallbacksAndMessages(null)
        callTimeoutHandler?.removeCallbacksAndMessages(null)
    }

    fun didComplete() {
        clearTimeouts()
    }

    fun didReceiveResponse() {
        didReceiveData()
    }

    fun didStartReading() {
        didReceiveData()
    }

    fun didRead() {
        didReceiveData()
    }

    /**
     * The connect timer is armed only in enableTimeouts, so once it is cleared here it stays off.
     */
    private fun didReceiveData() {
        // Refresh the read and call timeouts
        clearTimeouts()
        readTimeoutHandler?.postDelayed(readTimeout) {
            timeout()
        }
        callTimeoutHandler?.postDelayed(callTimeout) {
            timeout()
        }
    }

    private fun timeout() {
        Log.debug { "Request timed out." }
        clearTimeouts()

        // Nulling the handlers means that later callbacks such as didRead cannot re-arm any timer
        // after a timeout.
        connectTimeoutHandler = null
        readTimeoutHandler = null
        callTimeoutHandler = null

        urlDownload.setDidTimeout(true)
        request?.cancel()
        request = null
    }

    /**
     * These are read from the download each time a timer is armed, so a changed value takes effect
     * at the next arm.
     */
    private val callTimeout: Long
        get() = urlDownload.callTimeout.toLong()

    private val connectTimeout: Long
        get() = urlDownload.connectTimeout.toLong()

    private val readTimeout: Long
        get() = urlDownload.readTimeout.toLong()
}

/*
 * Turns token registration and deregistration calls into JSON POST requests on a shared download
 * queue. When the push config has no URL yet, the request is kept in memory instead. sendRequest
 * looks up the URL for each request through the config provider, then either queues the request or
 * defers it. sendDeferredRequests replays the deferred requests through the same path. Each
 * request is built and queued on the main looper, and its result is only logged.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * Send push notification registration/deregistration HTTP requests to a backend server.
 */
class NotificationRequestHandler(
    private val downloadQueue: IUrlDownloadQueue,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
) {
    /**
     * Picks the config URL for a request in getRequestUrl.
     */
    enum class RequestType {
        REGISTER,
        DEREGISTER,
    }

    data class Request(
        val requestType: RequestType,
        val body: JSONObject,
    )

    /**
     * Lives only in memory and keeps growing until sendDeferredRequests empties it, so deferred
     * requests are lost with this instance.
     */
    private val deferredRequests = ArrayList<Request>()

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    /**
     * Returns null while the provider has no config, and that null is what makes sendRequest defer
     * the request.
     */
    private fun getRequestUrl(type: RequestType): URL? =
        pushNotificationConfigProvider.pushNotificationConfig?.let { pushNotificationConfig ->
            when (type) {
                RequestType.REGISTER -> {
                    pushNotificationConfig.registrationUrl
                }
                RequestType.DEREGISTER -> {
                    pushNotificationConfig.registrationUrl
                }
            }
        }

    private fun queueDownload(request: Request, url: URL) {
        Log.debug("Queueing request: $request")

        // The download is created, set up and queued inside a main-looper post, so this method
        // returns before the request is actually queued.
        Handler(Looper.getMainLooper()).post {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            // The JSON body is sent as UTF-8 bytes as the POST payload.
            download.bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload,
                                          success: Boolean, exception: Exception?) {
                    val httpStatusCode = download.getHttpStatusCode()
                    // Success needs both transport success and a status of 200, 201 or 206. Any
                    // other outcome is only logged and is neither retried nor deferred again.
                    if (success && (
                        httpStatusCode == HttpURLConnection.HTTP_OK
                            || httpStatusCode == HttpURLConnection.HTTP_CREATED
                            || httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                        Log.debug("Request sent successfully: $request")
                    } else {
                        Log.debug("Sending request failed: $request")
                    }
                }
            })
            downloadQueue.queueDownload(download)
        }
    }

    /**
     * queueDownload returns Unit, so the elvis branch runs only when no URL could be resolved.
     */
    private fun sendRequest(request: Request) {
        getRequestUrl(request.requestType)?.let { url ->
            queueDownload(request, url)
        } ?: deferRequestUntilUserProfileUpdate(request)
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Requests that still can't be sent get deferred again by sendRequest
            val requests = ArrayList(deferredRequests)
            deferredRequests.clear()
            for (request in requests) {
                sendRequest(request)
            }
        }
    }
}

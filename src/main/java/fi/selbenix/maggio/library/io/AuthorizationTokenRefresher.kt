/*
 * Refreshes the stored authorization token by POSTing the profile's current authorization to a
 * refresh endpoint through the shared download queue. refresh builds the request URL from the
 * identifier provider, optionally pointed at a test server, sets the Authorization header and
 * queues the download. When the download finishes, the listener parses the body as JSON and writes
 * any "refreshed_token" back to the user profile. The completion callback reports false for URL
 * errors, missing authorization, other status codes or unparseable bodies.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class AuthorizationTokenRefresher(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> Any?
) {

    /**
     * Returns null for a null response or a missing key, because getString throws JSONException
     * when "refreshed_token" is absent.
     */
    private fun getAuthToken(jsonResponse: JSONObject?): String? {

        return try {
            jsonResponse?.getString("refreshed_token")
        } catch (exception: JSONException) {
            null
        }
    }

    /**
     * A null or malformed body becomes null, so the caller treats both as a failed refresh.
     */
    private fun getJSONResponse(responseString: String?): JSONObject? {

        return try {
            responseString?.let { JSONObject(it) }
        } catch (exception: JSONException) {
            null
        }
    }

    fun refresh(completion: (success: Boolean) -> Unit) {

        var url: URL? = null
        try {
            // The identifier is appended as plain text, so an identifier of 42 ends the URL with
            // "identifier=42".
            val written = URL("https://appdata.example/auth/v1/refreshtoken?identifier=".plus(authorizationIdentifierProvider()))
            // The TEST_RUNNER_SERVER_URL system property, when set, replaces the scheme and host
            url = System.getProperty("TEST_RUNNER_SERVER_URL")?.let { URL(URL(it), written.file) } ?: written
        } catch (e: Exception) {
            // url stays null after any failure here, so the request block below is skipped and
            // only this false is reported.
            Log.error(e)
            completion(false)
        }

        if (url != null) {

            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            download.setRequestMethod(URLDownload.RequestMethod.POST)
            // A missing authorization aborts before the download is queued, since there is nothing
            // to refresh.
            if (userProfile.authorization != null) {
                download.setRequestHeader("Authorization", userProfile.authorization)
            } else {
                val errorMessage = "There is no authorization to be refreshed"
                Log.error(errorMessage)
                completion(false)
                return
            }
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(completedDownload: URLDownload, success: Boolean, e: Exception?) {

                    completedDownload.let {
                        // A 206 partial response is accepted as success just like 200.
                        if (success && (it.httpStatusCode == 200 || it.httpStatusCode == 206)) {
                            val jsonResponse = getJSONResponse(String(it.downloadedBytes, charset("UTF-8")))
                            // A body without the token reports false and leaves the profile's
                            // authorization unchanged.
                            getAuthToken(jsonResponse)?.let {
                                userProfile.setTokenAuthorization(it)
                                completion(true)
                            } ?: completion(false)
                        } else {
                            completion(false)
                        }
                    }
                }
            })
            downloadQueue.queueDownload(download)
        }
    }
}

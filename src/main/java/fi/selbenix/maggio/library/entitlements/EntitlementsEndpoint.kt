package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

public data class EntitlementsEndpoint(
    /**
     * The URL to get the Entitlements from.
     */
    public val url: URL,

    /**
     * The HTTP method to use when making the request to the Entitlements endpoint.
     *
     * [create] uses [URLDownload.RequestMethod.POST] when no valid method is given.
     */
    public val method: URLDownload.RequestMethod,
) {
    public companion object {
        public fun create(url: String, methodString: String?): EntitlementsEndpoint {
            var method: URLDownload.RequestMethod = URLDownload.RequestMethod.POST

            val endpointUrl = URL(url)

            val methodStringTrimmed = methodString?.ifNotNullOrBlank()
            if (methodStringTrimmed != null) {
                try {
                    method = URLDownload.RequestMethod.fromString(methodStringTrimmed)
                } catch (throwable: Throwable) {
                    Log.warn(throwable)
                }
            }

            return EntitlementsEndpoint(
                url = endpointUrl,
                method = method,
            )
        }
    }
}

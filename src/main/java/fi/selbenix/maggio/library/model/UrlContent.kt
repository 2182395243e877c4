/*
 * Describes a URL to load plus its token and loading options, which parse reads from flat
 * url_content-prefixed JSON keys.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.extensions.optStringOrNull
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

data class UrlContent(val url: URL, val requestToken: TokenSource?, val tokenFragmentKey: String?,
                      val noPreload: Boolean, val loadOnce: Boolean) {
    enum class TokenSource(val value: String) {
        OAUTH2_ACCESS("oauth2_access")
    }

    companion object {
        @Throws(MalformedURLException::class)
        fun parse(json: JSONObject): UrlContent? {
            // A missing url_content makes the whole result null.
            val urlContent = json.optStringOrNull("url_content") ?: return null
            // An unrecognised token name maps to null instead of failing, and only "oauth2_access"
            // matches.
            val requestToken = json.optStringOrNull("url_content_request_token")?.let { value ->
                TokenSource.values().firstOrNull { source -> source.value == value }
            }
            // URL throws MalformedURLException for an unparsable string, and optBoolean gives
            // false for absent flags.
            return UrlContent(
                URL(urlContent),
                requestToken,
                json.optStringOrNull("url_content_token_fragment_key"),
                json.optBoolean("url_content_no_preload"),
                json.optBoolean("url_content_load_once")
            )
        }
    }
}

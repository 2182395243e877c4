/*
 * Turns an OAuth2 configuration JSON object into an immutable OAuth2Config, wrapping each string
 * or URL in a small typed holder. The companion's parse reads the required keys first: flow,
 * authorization URL, client id, scope and token URL. If any of these is missing, parse returns
 * null, usually after logging a warning. It then fills the optional parts, using defaults when
 * keys are absent: ACCESS for the download token, false for the nonce flag, empty parameter maps,
 * and null for the revocation URL, username source and alert. UsernamePathElement.parse handles
 * the username path, and a null from it makes the whole username source null.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances normally come from parse below; the constructor itself checks nothing, so a value
 * built directly skips the required-key rules.
 */
public data class OAuth2Config(
    public val authorizationUrl: AuthUrl.Authorization,
    public val revocationUrl: AuthUrl.Revocation?,
    public val tokenUrl: AuthUrl.Token,
    public val clientId: ClientId,
    public val editionsDownloadToken: EditionsDownloadToken,
    public val flow: Flow,
    public val scope: Scope,
    public val shouldUseNonce: Boolean,
    public val usernameSource: Pair<UsernameToken, List<UsernamePathElement>>?,
    public val extraParameters: Map<ExtraParameterName, ExtraParameterValue>,
    public val consentExtraParameters: ConsentExtraParameters,
    public val oldAuthenticationAlert: OldAuthenticationAlert?,
) {
    public companion object {
        /**
         * Each required lookup exits parse through its run block, so the first missing key decides
         * which warning is logged and later keys are never read. URL strings are not validated
         * beforehand: java.net.URL throws MalformedURLException on a malformed string, and that
         * exception leaves parse rather than turning into null.
         */
        public fun parse(json: JSONObject): OAuth2Config? {
            val flowJson = json.optJSONObject("flow") ?: run {
                Log.warn(::flowMissing)
                return null
            }

            val flowType = flowJson.optStringOrNull("type") ?: run {
                Log.warn { "Flow type missing: $flowJson" }
                return null
            }
            // Only the exact literals "pkce" and "authorization_code" are accepted; any other
            // type, including a different letter case, makes parse return null without a log line.
            val flow =
                when (flowType) {
                    "pkce" -> Flow.Pkce
                    "authorization_code" -> {
                        // Only the authorization_code flow needs a client secret; under pkce, any
                        // client_secret key is ignored.
                        val clientSecretValue =
                            flowJson.optStringOrNull("client_secret") ?: run {
                                Log.warn { clientSecretMissing(flowJson) }
                                return null
                            }
                        val clientSecret = ClientSecret(clientSecretValue)
                        val authorizationCodeFlow = AuthorizationCodeFlow(clientSecret)
                        Flow.AuthorizationCode(authorizationCodeFlow)
                    }
                    else -> return null
                }

            val authorizationUrlString = json.optStringOrNull("authorization_url") ?: run {
                Log.warn(::authorizationUrlMissing)
                return null
            }
            // A malformed authorization_url throws here instead of producing null.
            val authorizationUrlValue = URL(authorizationUrlString)
            val authorizationUrl = AuthUrl.Authorization(authorizationUrlValue)

            val clientIdValue = json.optStringOrNull("client_id") ?: run {
                Log.warn(::clientIdMissing)
                return null
            }
            val clientId = ClientId(clientIdValue)

            val scopeValue = json.optStringOrNull("scope") ?: run {
                Log.warn(::scopeMissing)
                return null
            }
            val scope = Scope(scopeValue)

            val tokenUrlString = json.optStringOrNull("token_url") ?: run {
                Log.warn(::tokenUrlMissing)
                return null
            }
            val tokenUrlValue = URL(tokenUrlString)
            val tokenUrl = AuthUrl.Token(tokenUrlValue)

            // Defaults to ACCESS when the key is absent; an unknown value fails the parse
            val editionsDownloadTokenValue = json.optStringOrNull("editions_download_token")
            val editionsDownloadToken =
                if (editionsDownloadTokenValue != null) {
                    EditionsDownloadToken.entries.firstOrNull { it.value == editionsDownloadTokenValue } ?: run {
                        Log.warn { invalidEditionsDownloadToken(editionsDownloadTokenValue) }
                        return null
                    }
                } else {
                    EditionsDownloadToken.ACCESS
                }

            // An absent revocation_url gives null, but a present and malformed one throws from URL
            // like the required URLs do.
            val revocationUrl =
                json.optStringOrNull("revocation_url")
                    ?.let { URL(it) }
                    ?.let { AuthUrl.Revocation(it) }

            // optBoolean yields false when the key is absent, so the nonce is opt-in.
            val shouldUseNonce = json.optBoolean("should_use_nonce")

            // An absent username object gives null silently; a present but unusable one also gives
            // null, but with a warning.
            val usernameSource =
                json.optJSONObject("username")?.let { usernameJson ->
                    val usernameSource =
                        run {
                            val tokenValue =
                                usernameJson.optStringOrNull("token")
                            // The token string must equal an enum value exactly, so "ID" or an
                            // unknown name gives null and fails the whole username source.
                            val token =
                                tokenValue?.let { token ->
                                    UsernameToken.entries.firstOrNull { it.value == token }
                                }

                            val path =
                                usernameJson.optJSONArray("path")?.let { rawPath ->
                                    UsernamePathElement.parse(rawPath)
                                }

                            // Both parts must be valid. For example,
                            // {"token":"id","path":["claims",0]} gives ID to [Key("claims"),
                            // Index(0)], while a missing path gives null.
                            if (token != null && path != null) {
                                token to path
                            } else {
                                null
                            }
                        }

                    if (usernameSource == null) {
                        Log.warn(::failedToParseUsername)
                    }

                    usernameSource
                }

            // Only entries shaped as an object with type "fixed" and a string value are kept. For
            // example, {"prompt":{"type":"fixed","value":"login"}} gives
            // ExtraParameterName("prompt") to ExtraParameterValue("login"). An absent block gives
            // an empty map.
            val extraParameters =
                json
                    .optJSONObject("extra_parameters")
                    ?.let { extraParameters ->
                        buildMap {
                            val keysIterator = extraParameters.keys()
                            while (keysIterator.hasNext()) {
                                val key = keysIterator.next()
                                // Entries that are not objects, or that lack a type or value, are
                                // skipped without a warning, so one bad entry does not fail the
                                // whole config.
                                val value = extraParameters.optJSONObject(key) ?: continue

                                val type = value.optStringOrNull("type") ?: continue
                                if (type == "fixed") {
                                    val fixedValue = value.optStringOrNull("value") ?: continue
                                    put(ExtraParameterName(key), ExtraParameterValue(fixedValue))
                                } else {
                                    Log.warn { "Unknown type: $type" }
                                }
                            }
                        }
                    }
                    ?: emptyMap()

            // Each outer key maps to "true" and "false" objects of parameters. For example,
            // {"analytics":{"true":{"a":"1"},"false":{}}} gives "analytics" to
            // ConsentKeyExtraParameters(hasConsent={a=1}, noConsent={}). A missing side becomes an
            // empty map, and a non-object outer value is skipped.
            val consentKeyParameters =
                json
                    .optJSONObject("consent_extra_parameters")
                    ?.let { consentExtraParametersJson ->
                        buildMap {
                            val outerIterator = consentExtraParametersJson.keys()
                            while (outerIterator.hasNext()) {
                                val outerKey = outerIterator.next()
                                val outerObject = consentExtraParametersJson.optJSONObject(outerKey) ?: continue

                                val hasConsentMap =
                                    outerObject
                                        .optJSONObject("true")
                                        ?.let { trueObject ->
                                            buildMap {
                                                val iterator = trueObject.keys()
                                                while (iterator.hasNext()) {
                                                    val key = iterator.next()
                                                    // optString stores non-string values, such as
                                                    // numbers, in their text form instead of rejecting
                                                    // them.
                                                    put(key, trueObject.optString(key))
                                                }
                                            }
                                        }
                                        ?: emptyMap()

                                val noConsentMap =
                                    outerObject
                                        .optJSONObject("false")
                                        ?.let { falseObject ->
                                            buildMap {
                                                val iterator = falseObject.keys()
                                                while (iterator.hasNext()) {
                                                    val key = iterator.next()
                                                    put(key, falseObject.optString(key))
                                                }
                                            }
                                        }
                                        ?: emptyMap()

                                put(
                                    outerKey,
                                    ConsentKeyExtraParameters(
                                        hasConsent = hasConsentMap,
                                        noConsent = noConsentMap,
                                    ),
                                )
                            }
                        }
                    }
                    ?: emptyMap()

            val consentExtraParameters = ConsentExtraParameters(keyParameters = consentKeyParameters)

            // Parse optional old-version authentication alert configuration.
            val alertJson = json.optJSONObject("old_authentication_alert")
            // Any present alert object yields an alert, even {}, which gives one whose four texts
            // are all null.
            val oldAuthenticationAlert: OldAuthenticationAlert? = if (alertJson != null) {
                OldAuthenticationAlert(
                    closeButtonTitle = alertJson.optStringOrNull("close_title"),
                    logInButtonTitle = alertJson.optStringOrNull("log_in_title"),
                    message = alertJson.optStringOrNull("message"),
                    title = alertJson.optStringOrNull("title"),
                )
            } else {
                null
            }

            // Every optional part is already defaulted at this point, so the only ways to reach
            // null are the earlier required-key exits.
            return OAuth2Config(
                authorizationUrl = authorizationUrl,
                revocationUrl = revocationUrl,
                tokenUrl = tokenUrl,
                clientId = clientId,
                editionsDownloadToken = editionsDownloadToken,
                flow = flow,
                scope = scope,
                shouldUseNonce = shouldUseNonce,
                usernameSource = usernameSource,
                extraParameters = extraParameters,
                consentExtraParameters = consentExtraParameters,
                oldAuthenticationAlert = oldAuthenticationAlert,
            )
        }

        // region Error messages

        private fun flowMissing(): String = "Flow missing"

        private fun clientIdMissing(): String = "Client id missing"

        private fun scopeMissing(): String = "Scope missing"

        private fun tokenUrlMissing(): String = "Token URL missing"

        private fun invalidEditionsDownloadToken(value: String): String = "Invalid Editions download token: $value"

        /**
         * The message spells out the shape that the username block must have.
         */
        private fun failedToParseUsername(): String =
            "Failed to parse oauth2.username: must contain token (string) and path (array of strings/ints)"

        private fun clientSecretMissing(flow: JSONObject): String = "Client secret missing missing: $flow"

        private fun authorizationUrlMissing(): String = "Authorization URL missing"

        // endregion
    }

    /**
     * parse picks the entry whose value equals the JSON string exactly, falling back to ACCESS
     * only when the key is absent.
     */
    public enum class EditionsDownloadToken(val value: String) {
        ACCESS("access"),
        ID("id"),
    }

    /**
     * parse picks the entry by an exact match on value; there is no fallback when the token is
     * missing or unknown.
     */
    public enum class UsernameToken(val value: String) {
        ACCESS("access"),
        ID("id"),
    }

    /**
     * Only the authorization code flow carries data (its client secret), so a when over Flow has
     * exactly two cases to cover.
     */
    public sealed class Flow {
        public data class AuthorizationCode(val authorizationCodeFlow: AuthorizationCodeFlow) : Flow()

        public data object Pkce : Flow()
    }

    /**
     * A path is an ordered list in which JSON strings become Key and JSON integers become Index.
     */
    public sealed class UsernamePathElement {
        public data class Index(val index: Int) : UsernamePathElement()

        public data class Key(val key: String) : UsernamePathElement()

        public companion object {
            /**
             * The return null inside buildList leaves parse itself, so one bad element, such as a
             * boolean or nested object, discards the whole path instead of dropping just that
             * element.
             */
            public fun parse(rawPath: JSONArray): List<UsernamePathElement>? =
                buildList {
                    for (index in 0..<rawPath.length()) {
                        when (val element = rawPath.get(index)) {
                            is String -> add(Key(element))
                            is Int -> add(Index(element))
                            else -> {
                                Log.warn { "Invalid path element: $element" }
                                return null
                            }
                        }
                    }
                }
        }
    }

    /**
     * Wrapping the secret keeps the authorization code variant's data in one typed field.
     */
    public data class AuthorizationCodeFlow(val clientSecret: ClientSecret)

    /**
     * The wrapper types here give each string a distinct type, so, for example, a ClientId cannot
     * be passed where a Scope is expected.
     */
    public data class ClientSecret(val value: String)

    public data class ClientId(val value: String)

    public data class Scope(val value: String)

    public data class ExtraParameterName(val value: String)

    public data class ExtraParameterValue(val value: String)

    /**
     * The shared url property lets callers read any of the three kinds alike, while the subtypes
     * keep token, authorization and revocation URLs from being swapped.
     */
    public sealed interface AuthUrl {
        public val url: URL

        public data class Authorization(override val url: URL) : AuthUrl

        public data class Token(override val url: URL) : AuthUrl

        public data class Revocation(override val url: URL) : AuthUrl
    }

    /**
     * Holds the extra parameters for one consent key, with one map for when consent is given and
     * one for when it is not; either map may be empty.
     */
    public data class ConsentKeyExtraParameters(
        val hasConsent: Map<String, String>,
        val noConsent: Map<String, String>,
    )

    /**
     * Keys are the outer names from consent_extra_parameters; an absent or empty block gives an
     * empty map.
     */
    public data class ConsentExtraParameters(val keyParameters: Map<String, ConsentKeyExtraParameters>)

    /**
     * Texts for the optional old-version authentication alert; each of them may be missing.
     */
    public data class OldAuthenticationAlert(
        val closeButtonTitle: String?,
        val logInButtonTitle: String?,
        val message: String?,
        val title: String?,
    )
}

package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.net.Uri

import com.google.gson.GsonBuilder

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A class to drive an OAuth login flow.
 *
 * [privacyPolicyConsent] optional object that is used to determine the consent state of the user.
 * [nonceFactory] object that is used to generate nonce values during authentication flow.
 * [codeVerifierFactory] object that is used to generate the PKCE code verifier.
 */
class OAuth2LoginSession(
    private val config: OAuth2Config,
    private val urlScheme: String,
    private val urlFactory: UrlAsyncFactoryInterface,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val nonceFactory: () -> String = { UUID.randomUUID().toString() },
    codeVerifierFactory: () -> String = { generateCodeVerifier() }
) {

    /**
     * An exception thrown when the nonce parameter is wrong
     */
    class NonceException(message: String) : IllegalStateException(message)

    private val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(
            OAuth2Token::class.java,
            OAuth2TokenDeserializer()
        )
        .create()!!

    private var continuation: CancellableContinuation<AccessTokenResponse>? = null
    private var nonce: String? = null

    /**
     * A random generated code verifier that is used during the PKCE flow
     */
    private val codeVerifier = CodeVerifier(codeVerifierFactory())

    /**
     * Adds the consent state parameters to the query string builder.
     */
    private fun addConsentParameters(builder: Uri.Builder) {
        val privacyPolicyConsent = this.privacyPolicyConsent ?: return
        for ((key, consentState) in this.config.consentExtraParameters.keyParameters) {
            if (privacyPolicyConsent.hasPrivacyConsentForKey(key)) {
                for ((name, value) in consentState.hasConsent) {
                    builder.appendQueryParameter(name, value)
                }
            } else {
                for ((name, value) in consentState.noConsent) {
                    builder.appendQueryParameter(name, value)
                }
            }
        }
    }

    /**
     * Constructs the authorization URL for the OAuth 2.0 Authorization url.
     */
    private fun makePkceAuthorizationUrl(): String {
        val builder = Uri.parse(config.authorizationUrl.url.toString()).buildUpon()

        builder.appendQueryParameter("response_type", "code")
        builder.appendQueryParameter("code_challenge", codeVerifier.challenge)
        builder.appendQueryParameter("code_challenge_method", "S256")
        builder.appendQueryParameter("client_id", config.clientId.value)
        builder.appendQueryParameter("redirect_uri", makeRedirectUrl())
        builder.appendQueryParameter("scope", config.scope.value)
        addConsentParameters(builder)

        for ((name, value) in config.extraParameters) {
            builder.appendQueryParameter(name.value, value.value)
        }
        if (config.shouldUseNonce) {
            nonce = nonceFactory()
            builder.appendQueryParameter("nonce", nonce)
        }

        return builder.build().toString()
    }

    /**
     * Constructs a new URL download request for getting an access token from the code.
     * @param code OAuth 2.0 authorization code.
     */
    private fun makePkceTokenRequest(code: String): UrlDownloadRequest {
        val body = Uri.Builder().apply {
            appendQueryParameter(
                "grant_type",
                "authorization_code"
            )
            appendQueryParameter(
                "client_id",
                config.clientId.value
            )
            appendQueryParameter(
                "code_verifier",
                codeVerifier.value
            )
            appendQueryParameter("code", code)
            appendQueryParameter(
                "redirect_uri",
                makeRedirectUrl()
            )
            addConsentParameters(this)
        }.build().encodedQuery
            ?: throw IllegalStateException("Failed to encode query")

        return UrlDownloadRequest(
            url = config.tokenUrl.url,
            method = URLDownload.RequestMethod.POST,
            headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded"
            ),
            body = body.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Gets the redirect URL.
     */
    private fun makeRedirectUrl(): String = Uri.parse("$urlScheme://oauth/login").toString()

    /**
     * Constructs a new URL download request for refreshing an access token.
     * @param token A valid, non-expired, OAuth2 refresh token.
     */
    private fun makeRefreshTokenRequest(token: OAuth2Token<OAuth2TokenType.Refresh>): UrlDownloadRequest {
        val body = Uri.Builder().apply {
            appendQueryParameter(
                "grant_type",
                "refresh_token"
            )
            appendQueryParameter(
                "client_id",
                config.clientId.value
            )
            appendQueryParameter(
                "refresh_token",
                token.raw
            )
            addConsentParameters(this)
        }.build().encodedQuery
            ?: throw IllegalStateException("Failed to encode query")

        return UrlDownloadRequest(
            url = config.tokenUrl.url,
            method = URLDownload.RequestMethod.POST,
            headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded"
            ),
            body = body.toByteArray(Charsets.UTF_8)
        )
    }

    /**
     * Read token response from a memory response and deserializes it into the type.
     */
    private inline fun <reified T> readTokenResponse(response: UrlDownloadResponse.Memory): T {
        return gson.fromJson(String(response.bytes, Charsets.UTF_8), T::class.java)
            ?: throw IllegalStateException("No token response")
    }

    /**
     * Starts a new OAuth 2.0 PKCE flow and opens the authorization URL in a browser.
     */
    private fun startPkceAuthorizationFlow(context: Context) {
        CommonIntentLauncher.openUrl(makePkceAuthorizationUrl(), context)
    }

    /**
     * Refreshes an existing OAuth 2.0 refresh token.
     * @param token A non-expired token with the type `Refresh`.
     * @return Returns a token refresh result.
     */
    private suspend fun startRefreshSession(token: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse {
        val request = makeRefreshTokenRequest(token = token)
        return readTokenResponse(
            urlFactory.makeMemory(
                request
            ) as UrlDownloadResponse.Memory
        )
    }

    /**
     * Given a redirect URL originating the OAuth 2.0 browser session, this function returns the result and access token during PKCE.
     * This function **must** be called by the initial app redirect.
     */
    suspend fun handleRedirect(uri: Uri) {
        withContext(CoroutineContexts.network) {
            val cont = this@OAuth2LoginSession.continuation ?: return@withContext
            val code = uri.getQueryParameter("code")

            if (code == null) {
                cont.resumeWithException(IllegalStateException("No code in redirect"))
                return@withContext
            }
            val request = makePkceTokenRequest(code)
            try {
                val response = readTokenResponse<AccessTokenResponse>(
                    urlFactory.makeMemory(request) as UrlDownloadResponse.Memory
                )

                // Ensure whether the nonce matches
                nonce?.let { nonce ->
                    val idToken = response.idToken
                        ?: throw NonceException("No ID token in response")
                    val payload = Jwt.payload(idToken.raw)
                        ?: throw NonceException("Error parsing payload in ID token")
                    val payloadNonce = payload.optStringOrNull("nonce")
                        ?: throw NonceException("No nonce in ID token")
                    if (payloadNonce != nonce) {
                        throw NonceException("Nonce mismatch")
                    }
                }
                cont.resume(response)
            } catch (error: Throwable) {
                cont.resumeWithException(error)
            }
        }
    }

    /**
     * Starts the login process. Suspends until authentication is completed.
     */
    suspend fun login(context: Context): AccessTokenResponse {
        return suspendCancellableCoroutine { continuation ->
            this.continuation = continuation
            startPkceAuthorizationFlow(context)
        }
    }

    /**
     * Refreshes an existing OAuth 2.0 refresh token. Suspends while the backend makes the request.
     * @param token A non-expired token with the type `Refresh`.
     */
    suspend fun refresh(token: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse {
        return startRefreshSession(token)
    }
}

internal fun generateCodeVerifier(): String {
    val random = SecureRandom()
    val bytes = ByteArray(32)
    random.nextBytes(bytes)

    val encoder = Base64.getUrlEncoder().withoutPadding()
    return encoder.encodeToString(bytes)
}

internal fun generateCodeChallenge(codeVerifier: String): String {
    val bytes = codeVerifier.toByteArray(Charset.forName("US-ASCII"))
    val messageDigest = MessageDigest.getInstance("SHA-256")
    messageDigest.update(bytes, 0, bytes.size)
    val digest = messageDigest.digest()

    val encoder = Base64.getUrlEncoder().withoutPadding()
    return encoder.encodeToString(digest)
}

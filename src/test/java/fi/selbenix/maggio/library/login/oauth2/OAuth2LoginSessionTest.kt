package fi.selbenix.maggio.library.login.oauth2

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.standin.StandInServer
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OAuth2LoginSessionTest {
    private val server = StandInServer()
    private lateinit var session: OAuth2LoginSession

    @Before
    fun setUp() {
        val base = server.begin()
        val config = OAuth2Config.parse(
            JSONObject(
                """{"flow": {"type": "pkce"}, "authorization_url": "$base/authorize", "client_id": "maggio-app",
                   "scope": "openid profile", "token_url": "$base/token", "should_use_nonce": true}"""
            )
        )!!
        val context = RuntimeEnvironment.getApplication()
        session = OAuth2LoginSession(config, "maggiotest", UrlAsyncFactory(AppdataNetworkingImpl(context)), null)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun base64Url(text: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    private fun idToken(nonce: String) =
        base64Url("""{"alg":"RS256"}""") + "." + base64Url("""{"sub":"user-1","nonce":"$nonce"}""") + ".c2ln"

    /**
     * Starts the login, lets the provider answer [tokenResponse] for the nonce that the authorization URL
     * carried, and returns to the app with [redirect]; gives the login's outcome and the authorization URL.
     */
    private fun login(redirect: String, tokenResponse: (nonce: String) -> String): Pair<Result<AccessTokenResponse>, Uri> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: Result<AccessTokenResponse>? = null
        CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { session.login(activity) } }

        val authorizationUrl = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data!!
        server.put("/token", "application/json", tokenResponse(authorizationUrl.getQueryParameter("nonce")!!))
        CoroutineScope(Dispatchers.Unconfined).launch { session.handleRedirect(Uri.parse(redirect)) }

        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return (result ?: throw AssertionError("login did not complete")) to authorizationUrl
    }

    @Test
    fun exchangesTheRedirectsCodeWithThePkceVerifierAndAcceptsTheIdTokenWithItsNonce() {
        val (result, authorizationUrl) = login("maggiotest://oauth/login?code=code-1") { nonce ->
            """{"access_token": "access-1", "expires_in": 3600, "id_token": "${idToken(nonce)}",
               "refresh_token": "refresh-1"}"""
        }

        assertEquals("/authorize", authorizationUrl.path)
        assertEquals("code", authorizationUrl.getQueryParameter("response_type"))
        assertEquals("maggiotest://oauth/login", authorizationUrl.getQueryParameter("redirect_uri"))
        assertEquals("S256", authorizationUrl.getQueryParameter("code_challenge_method"))

        val response = result.getOrThrow()
        assertEquals("access-1", response.accessToken.raw)
        assertEquals("refresh-1", response.refreshToken!!.raw)

        val tokenRequest = server.received("/token").single()
        assertEquals("POST", tokenRequest.method)
        val form = Uri.parse("?" + tokenRequest.bodyText())
        assertEquals("authorization_code", form.getQueryParameter("grant_type"))
        assertEquals("code-1", form.getQueryParameter("code"))
        assertEquals("maggio-app", form.getQueryParameter("client_id"))
        val verifier = form.getQueryParameter("code_verifier")!!
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        assertEquals(authorizationUrl.getQueryParameter("code_challenge"), challenge)
    }

    @Test
    fun refusesAnIdTokenWithAnotherNonce() {
        val (result, _) = login("maggiotest://oauth/login?code=code-1") {
            """{"access_token": "access-1", "expires_in": 3600, "id_token": "${idToken("someone-elses")}"}"""
        }

        assertTrue(result.exceptionOrNull() is OAuth2LoginSession.NonceException)
    }

    @Test
    fun failsARedirectWithoutACode() {
        val (result, _) = login("maggiotest://oauth/login?error=access_denied") { "{}" }

        assertTrue(result.exceptionOrNull() is IllegalStateException)
        assertTrue(server.received("/token").isEmpty())
    }
}

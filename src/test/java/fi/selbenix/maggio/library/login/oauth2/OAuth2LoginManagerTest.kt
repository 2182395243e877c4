package fi.selbenix.maggio.library.login.oauth2

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.standin.StandInServer
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.MessageDigest
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class OAuth2LoginManagerTest {
    private val server = StandInServer()
    /**
     * MainScope dispatches to the main thread, whose looper in a Robolectric test runs queued work
     * only when the test idles it.
     */
    private val scope = MainScope()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var manager: OAuth2LoginManager

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        val base = server.begin()
        val config = OAuth2Config.parse(
            JSONObject(
                """{"flow": {"type": "pkce"}, "authorization_url": "$base/authorize", "client_id": "maggio-app",
                   "scope": "openid", "token_url": "$base/token", "should_use_nonce": true,
                   "username": {"token": "id", "path": ["profile", "name"]}}"""
            )
        )!!
        manager = OAuth2LoginManager(context, config, UrlAsyncFactory(AppdataNetworkingImpl(context)), null, scope)
    }

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so no coroutine of the manager is left
        // running against a stopped server.
        scope.cancel()
        server.stop()
    }

    private fun idToken(nonce: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"sub": "user-1", "nonce": "$nonce", "profile": {"name": "Maija"}}"""
        return encoder.encodeToString("{}".toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + ".c2ln"
    }

    /**
     * Polls for up to 20 s, idling the main looper and sleeping 10 ms each round so that network
     * threads can progress. The condition is checked once more at the end, so a late success still
     * passes and a timeout fails with "did not complete".
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("did not complete", condition())
    }

    /** Logs in as the browser and the provider would: the redirect comes back to the session the login left. */
    private fun logIn(expiresIn: Int) {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Idling after login lets the manager start the browser with the authorization URL, which
        // the application's started-activity queue then holds.
        val login: Job = manager.login(activity)
        shadowOf(Looper.getMainLooper()).idle()
        val authorizationUrl = shadowOf(context).nextStartedActivity.data!!
        assertEquals("com.example.newsreader://oauth/login", authorizationUrl.getQueryParameter("redirect_uri"))
        // The token answer echoes the URL's nonce in its id token, and expiresIn sets the access
        // token's lifetime in seconds.
        server.put(
            "/token", "application/json",
            """{"access_token": "access-1", "expires_in": $expiresIn, "refresh_token": "refresh-1",
               "id_token": "${idToken(authorizationUrl.getQueryParameter("nonce")!!)}"}""",
        )
        // The browser returns to LaunchActivity, whose login handler hands the redirect to the waiting session.
        var loggedIn: Boolean? = null
        val handler = ExternalUrlLoginHandler(UserProfile.newInstance(context)) { loggedIn = it }
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("com.example.newsreader://oauth/login?code=code-1"))
        // checkLoginIntent returns true when it takes the redirect. The waiting session then
        // exchanges the code, and the handler's callback receives the outcome.
        assertTrue(handler.checkLoginIntent(redirect))
        waitFor { login.isCompleted && loggedIn == true }
        // The in-progress mark is gone once the login completes.
        assertFalse(TemporaryObjectHolder.hasValue("Oauth2LoginInProgress"))

        // The code is exchanged with the PKCE verifier of the challenge that the authorization URL carried.
        val form = Uri.parse("?" + server.received("/token").single().bodyText())
        assertEquals("authorization_code", form.getQueryParameter("grant_type"))
        assertEquals("code-1", form.getQueryParameter("code"))
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(form.getQueryParameter("code_verifier")!!.toByteArray())
        )
        assertEquals(authorizationUrl.getQueryParameter("code_challenge"), challenge)
    }

    @Test
    fun logsInKeepingTheTokensEncryptedReadsTheUsernameAndLogsOut() {
        logIn(expiresIn = 3600)

        assertEquals("access-1", manager.getCurrentAccessToken())
        assertTrue(manager.hasIdToken())
        assertEquals("Maija", manager.getUserName())
        // All values in the oauth2.access preferences are joined into one string, and the plain
        // access token must appear nowhere in it.
        val stored = context.getSharedPreferences("oauth2.access", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("access-1"))

        manager.logOut()

        assertFalse(manager.hasAccessToken())
        assertNull(manager.getUserName())
    }

    @Test
    fun anExpiringAccessTokenIsRefreshedWithTheRefreshToken() {
        // A 30-second lifetime makes accessToken() fetch a new token instead of returning
        // access-1. The new answer carries neither a refresh token nor an id token.
        logIn(expiresIn = 30)
        server.put("/token", "application/json", """{"access_token": "access-2", "expires_in": 3600}""")

        var token: String? = null
        val refresh = scope.launch { token = manager.accessToken() }
        waitFor { refresh.isCompleted }

        assertEquals("access-2", token)
        // The last /token request is the refresh, which comes after the login's code exchange.
        val form = Uri.parse("?" + server.received("/token").last().bodyText())
        assertEquals("refresh_token", form.getQueryParameter("grant_type"))
        assertEquals("refresh-1", form.getQueryParameter("refresh_token"))
        // The username still comes from the id token stored at login, since the refresh answer
        // carries none.
        assertEquals("Maija", manager.getUserName())
    }
}

/**
 * The test host's "AndroidKeyStore": Robolectric has none. Keys are kept in memory; AES keys are made for the
 * alias that the key generation spec names, as the device's keystore does.
 */
object TestAndroidKeyStore {
    /**
     * Keys stay for the life of this object, and only engineDeleteEntry removes them, so keys made
     * by one test remain for later ones in the same class loader.
     */
    private val keys = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

    /**
     * Adds the provider only if none named AndroidKeyStore is registered yet. The provider names
     * the KeyStore type and the AES generator by class name, so the security framework creates
     * them by reflection. Both classes must therefore stay public with no-argument constructors.
     */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "test keystore") {
                init {
                    put("KeyStore.AndroidKeyStore", Store::class.java.name)
                    put("KeyGenerator.AES", AesGenerator::class.java.name)
                }
            })
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Only a KeyGenParameterSpec is accepted. Other parameters fail the cast and the other
         * init forms throw, so no key is made without an alias.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec!!
            // The spec's key size in bits sets the length: 256 gives 32 random bytes. The key is
            // kept under the spec's alias, replacing any earlier key of that alias.
            val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    /**
     * Every entry reads and writes the shared map, so keys made by AesGenerator are found here.
     * Loading ignores its stream, there are no certificates, and each present alias has the epoch
     * as its creation date.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * The aliases are copied into a list at the time of the call.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date(0) else null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Only secret keys are stored; any other key type fails the cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}

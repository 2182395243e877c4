package fi.selbenix.maggio.library.login

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.login.oauth2.TestAndroidKeyStore
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** OAuth2 login from the started app (the folder `start`, with login and an OAuth2 provider on the stand-in). */
@RunWith(RobolectricTestRunner::class)
class OAuth2LoginFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            val config = JSONObject(AppStart.startConfig(server))
            config.put("is_user_login_enabled", true)
            config.put(
                "oauth2", JSONObject(
                    """{"flow": {"type": "pkce"}, "authorization_url": "${server.baseUrl()}/authorize",
                       "client_id": "maggio-app", "scope": "openid", "token_url": "${server.baseUrl()}/token",
                       "should_use_nonce": true, "username": {"token": "id", "path": ["profile", "name"]}}"""
                )
            )
            server.put("/config/v1", "application/json", config.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }


        /**
         * Builds a three-part, dot-joined token, each part unpadded base64url: a header of {}, a
         * payload with a subject, the given nonce and a profile name, and a fixed last part.
         */
        private fun idToken(nonce: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val payload = """{"sub": "user-1", "nonce": "$nonce", "profile": {"name": "Maija"}}"""
            return encoder.encodeToString("{}".toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + ".c2ln"
        }
    }

    /**
     * Polls for up to 60 s, drawing the whole window onto a bitmap of its size before each look
     * for the text. It always prints the texts found, so a timeout shows what the screen held. The
     * window must already be laid out, because a bitmap of zero width or height can't be made.
     */
    private fun showSettings(library: LibraryActivity, text: String) {
        val root = library.window.decorView
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        try {
            waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).contains(text) }
        } finally {
            println("Settings shows:\n  " + AppStart.texts(root).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.oauth2login"])
    fun signingInFromTheSettingsLogsInThroughTheBrowserAndTheRedirect() {
        // Installs the in-memory AndroidKeyStore provider before the app starts, so the login can
        // make its keys on the test host.
        TestAndroidKeyStore.install()
        val library = AppStart.library()
        val root = library.window.decorView
        waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "Settings" }.performClick()
        val signIn = library.getString(R.string.ui_sign_in_button_title)
        showSettings(library, signIn)
        // Only a shown, clickable view with the sign-in title is pressed, not just any label with
        // the same text.
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == signIn && it.isClickable }.performClick()

        // the authorization URL opens in a browser tab, with the PKCE challenge and a nonce
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var opened: Intent? = null
        waitOnMainLooper(20_000) {
            // The browser intent may be started from the activity or from the application, so both
            // queues are read. Each read takes an intent off its queue, and only an ACTION_VIEW
            // one is kept.
            val next = shadowOf(library).nextStartedActivity ?: app.nextStartedActivity
            if (next?.action == Intent.ACTION_VIEW) opened = next
            opened != null
        }
        val authorization = opened!!.data!!
        assertEquals(server.baseUrl() + "/authorize", authorization.buildUpon().clearQuery().build().toString())
        assertEquals("S256", authorization.getQueryParameter("code_challenge_method"))
        val challenge = authorization.getQueryParameter("code_challenge")!!
        val nonce = authorization.getQueryParameter("nonce")!!
        // The token answer is put only now, because its id token must carry the nonce just read
        // from the authorization URL.
        server.put(
            "/token", "application/json",
            """{"access_token": "access-1", "expires_in": 3600, "refresh_token": "refresh-1", "id_token": "${idToken(nonce)}"}""",
        )

        // the provider sends the browser back to the app's redirect URI, which opens LaunchActivity
        val redirectUri = authorization.getQueryParameter("redirect_uri")
        assertEquals(library.getString(R.string.m_login_url_scheme) + "://oauth/login", redirectUri)
        val redirect = Uri.parse(redirectUri).buildUpon()
            .appendQueryParameter("code", "code-1").build()
        // Opens LaunchActivity with the redirect and an appended code, as the browser would on
        // returning to the app.
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).setup().get()
        waitOnMainLooper(60_000) { server.received("/token").isNotEmpty() }

        // the code is exchanged with the verifier of the challenge, and the settings show the user signed in
        val form = Uri.parse("?" + server.received("/token").single().bodyText())
        assertEquals("code-1", form.getQueryParameter("code"))
        val verifier = form.getQueryParameter("code_verifier")!!
        // With S256, the challenge is the unpadded base64url of the SHA-256 of the verifier. The
        // verifier sent must therefore be the one whose hash the authorization URL carried.
        assertEquals(
            challenge,
            Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())),
        )
        // The sign-out button appears once the login has finished, and the settings then show the
        // name taken from the id token.
        showSettings(library, library.getString(R.string.ui_sign_out_button_title))
        assertTrue(AppStart.texts(root).contains("Maija"))
    }
}

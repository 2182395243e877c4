package fi.selbenix.maggio.library.entitlements

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import android.widget.TextView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The user's access rights from `entitlements_url`, fetched with the user's token, and signing out from the settings. */
@RunWith(RobolectricTestRunner::class)
class EntitlementsFromAppTest {
    companion object {
        private val server = StandInServer(File("start"), 0)
        /**
         * The web view's loaded data is compared with this exact text, and the manifest gets its
         * length and SHA-256; the length counts chars, which equals the UTF-8 byte count only
         * while the text stays ASCII.
         */
        private const val SIGN_IN = "<html><body>Sign in with your newspaper account</body></html>"

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // Lowercase hex, two digits per byte; %02x keeps a leading zero, so the byte 0x0a
            // becomes "0a".
            val sha256 = MessageDigest.getInstance("SHA-256").digest(SIGN_IN.toByteArray()).joinToString("") { "%02x".format(it) }
            server.put("/assets/sign-in.html", "text/html", SIGN_IN)
            server.put(
                "/assets/manifest.json", "application/json",
                """{"files": [{"file": "sign-in.html", "bytes": ${SIGN_IN.length}, "sha256": "$sha256", "encryption": null}]}""",
            )
            // Extends the start config, so only login, the entitlements URL and the paywall differ
            // from it.
            val config = JSONObject(AppStart.startConfig(server))
            config.put("is_user_login_enabled", true)
            config.put("entitlements_url", server.baseUrl() + "/entitlements")
            // This paywall has a meter but no iap_products, so no store is involved in these
            // tests.
            config.put("paywall", JSONObject("""{"display_config": {}, "meter": {"free_articles_for_period": 2, "calendar_period": "month"}}"""))
            server.put("/config/v1", "application/json", config.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }

        /**
         * jwt("premium") gives an empty header part, the payload {"entitlements":["premium"]} and
         * a literal last part, all unpadded base64url.
         */
        private fun jwt(vararg entitlements: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val payload = JSONObject().put("entitlements", org.json.JSONArray(entitlements)).toString()
            return encoder.encodeToString("{}".toByteArray()) + "." + encoder.encodeToString(payload.toByteArray()) + ".c2ln"
        }
    }

    /**
     * When the wanted text already shows, Settings is not tapped again; either way the wait
     * redraws the screen for up to 60 seconds until the text appears.
     */
    private fun settings(library: LibraryActivity, text: Int) {
        val root = library.window.decorView
        if (!AppStart.texts(root).contains(library.getString(text))) {
            waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
            AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "Settings" }.performClick()
        }
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).contains(library.getString(text)) }
    }

    /**
     * first throws when no shown, clickable TextView carries the text.
     */
    private fun tap(library: LibraryActivity, text: Int) =
        AppStart.views(library.window.decorView)
            .first { it.isShown && it is TextView && it.text.toString() == library.getString(text) && it.isClickable }.performClick()

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.logoutmarker"])
    fun theEntitlementsAtTheStartAnsweredWithTheLogoutMarkerSignTheUserOut() {
        // the user signed in during an earlier run of the app; the service has since ended the session
        Provider.static.userProfile.distfreeToken = "token-of-an-earlier-run"
        // The 401 carries the logout marker header; EntitlementsProviderTest shows that a 401
        // without it does not log the user out.
        server.put("/entitlements", 401, "application/json", "{}".toByteArray(), mapOf("richie-logout" to "1"))
        val library = AppStart.library()
        // A request with the earlier run's token shows that the fetch at the start used the stored
        // token.
        waitOnMainLooper(60_000) { server.received("/entitlements").any { it.headers["authorization"] == "Bearer token-of-an-earlier-run" } }
        // Waiting for the Sign in button gives the sign-out time to reach the settings before the
        // token is checked.
        settings(library, R.string.ui_sign_in_button_title)
        assertNull(Provider.static.userProfile.distfreeToken)
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.signout"])
    fun signingInOnTheSignInPageFetchesTheEntitlementsAndSigningOutClearsThem() {
        val premium = jwt("premium")
        // The answered token lists "premium", the value awaited after sign-in.
        server.put("/entitlements", "application/json", JSONObject().put("token", premium).toString())
        val library = AppStart.library()
        settings(library, R.string.ui_sign_in_button_title)
        tap(library, R.string.ui_sign_in_button_title)

        // the sign-in page of the asset pack tells the app the user's token through its JS interface
        val container = library.findViewById<android.view.ViewGroup>(R.id.m_library_fragment_container)
        // The web view may not exist yet; the safe call keeps the wait going until a page has been
        // loaded into it with a base URL.
        waitOnMainLooper(30_000) { container.findViewById<WebView>(R.id.m_purchase_flow_web_view)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val page = container.findViewById<WebView>(R.id.m_purchase_flow_web_view)
        assertEquals(SIGN_IN, shadowOf(page).lastLoadDataWithBaseURL.data)
        (shadowOf(page).getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface)
            .postMessage("""{"name": "did_sign_in", "payload": {"email": "maija@example.fi", "userToken": "user-token-1"}}""")

        // the entitlements are fetched with it, and their token is kept: the user is signed in
        waitOnMainLooper(30_000) { server.received("/entitlements").any { it.headers["authorization"] == "Bearer user-token-1" } }
        // The entitlements are applied after that request, so they are awaited on their own.
        waitOnMainLooper(30_000) { Provider.async?.entitlementsProvider?.currentEntitlements == listOf("premium") }
        // Signed in, the settings show the sign-out button and the email address from the sign-in
        // message.
        settings(library, R.string.ui_sign_out_button_title)
        assertEquals(true, AppStart.texts(library.window.decorView).contains("maija@example.fi"))

        tap(library, R.string.ui_sign_out_button_title)
        // Waiting for the Sign in button to come back marks the sign-out as done before the
        // checks.
        settings(library, R.string.ui_sign_in_button_title)
        assertNull(Provider.static.userProfile.distfreeToken)
        assertEquals(emptyList<String>(), Provider.async?.entitlementsProvider?.currentEntitlements)
    }
}

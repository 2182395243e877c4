/*
 * Starts the app with a welcome screen shown on launch and a paywall config, both pages served as
 * an asset pack, and drives the purchase-flow WebView. The server holds the two HTML pages plus a
 * manifest listing each file's size and SHA-256. The test follows the welcome page's subscribe
 * link to the paywall page and posts a purchase and a restore through the page's JS interface. It
 * then skips the screen and checks that it was recorded as seen. All steps run on one WebView, and
 * each waits for the effect of the one before.
 */
package fi.selbenix.maggio.library.paywall

import android.webkit.WebView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The welcome screen at the app's start and the paywall's purchase flow: pages of the asset pack in a WebView, and their JS interface. */
@RunWith(RobolectricTestRunner::class)
class PaywallFromAppTest {
    companion object {
        private val server = StandInServer(File("start"), 0)
        /**
         * The subscribe link uses the maggio-callback scheme, which the WebView client intercepts
         * further down.
         */
        const val WELCOME = "<html><body>Welcome <a href='maggio-callback:///iap-subscribe'>Subscribe</a></body></html>"
        const val PAYWALL = "<html><body>Subscribe for 5 euros a month</body></html>"

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // Each file is put under /assets and yields its manifest entry. The byte count and
            // hash are taken from the same bytes the server serves.
            val files = mapOf("welcome.html" to WELCOME, "paywall.html" to PAYWALL).map { (file, text) ->
                server.put("/assets/$file", "text/html", text)
                // Each digest byte becomes two lowercase hex digits; a byte of -1 formats as "ff",
                // because Java's formatter treats a Byte as unsigned for %x.
                val sha256 = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
                """{"file": "$file", "bytes": ${text.toByteArray().size}, "sha256": "$sha256", "encryption": null}"""
            }
            server.put("/assets/manifest.json", "application/json", """{"files": [${files.joinToString()}]}""")
            val config = JSONObject(AppStart.startConfig(server))
            config.put("entitlements_url", server.baseUrl() + "/entitlements")
            // Parsing a wrapper object and taking "a" turns the JSON text into the JSONArray that
            // show_on_launch holds: one entry naming welcome.html under the identifier "welcome".
            config.put("show_on_launch", JSONObject("""{"a": [{"asset": "welcome.html", "identifier": "welcome"}]}""").get("a"))
            // The paywall section carries a meter and one monthly subscription product, whose
            // identifier the purchase below asks for.
            config.put(
                "paywall", JSONObject(
                    """{"display_config": {}, "meter": {"free_articles_for_period": 2, "calendar_period": "month"},
                       "iap_products": {"subscription_products": [{"kind": "subscription", "identifier": "sub.monthly", "months": 1}]}}"""
                )
            )
            server.put("/config/v1", "application/json", config.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.paywall"])
    fun theWelcomeScreenLeadsToThePaywallWhosePurchaseGoesToTheStore() {
        val library = AppStart.library()
        val container = library.findViewById<android.view.ViewGroup>(R.id.m_library_fragment_container)
        // Looks the view up on each call because the view goes away when the screen closes, and
        // the call then returns null.
        fun page(): WebView? = container.findViewById(R.id.m_purchase_flow_web_view)
        // Waits until the view exists and has loaded HTML through loadDataWithBaseURL.
        waitOnMainLooper(60_000) { page()?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val welcome = page()!!
        assertEquals(WELCOME, shadowOf(welcome).lastLoadDataWithBaseURL.data)

        // the page's subscribe link loads the paywall page of the asset pack in the same view
        assertTrue(shadowOf(welcome).webViewClient.shouldOverrideUrlLoading(welcome, "maggio-callback:///iap-subscribe"))
        waitOnMainLooper(10_000) { shadowOf(welcome).lastLoadDataWithBaseURL.data == PAYWALL }

        // the page asks to buy through its JS interface, and its context then shows the product being purchased
        val jsi = shadowOf(welcome).getJavascriptInterface("RichieAndroidPaywallJSI") as PaywallJavascriptInterface
        jsi.postMessage("""{"name": "purchase_iap", "payload": "sub.monthly"}""")
        // The app answers by loading a javascript: URL that calls richie.paywall.setContext; its
        // JSON argument is cut out below by stripping the prefix and suffix.
        waitOnMainLooper(30_000) { shadowOf(welcome).lastLoadedUrl?.contains("purchasing") == true }
        val context = shadowOf(welcome).lastLoadedUrl.removePrefix("javascript:richie.paywall.setContext(").removeSuffix(");")
        val product = JSONObject(context).getJSONObject("iap_products").getJSONArray("subscription_products").getJSONObject(0)
        assertEquals("sub.monthly", product.getString("identifier"))

        // the page's restore goes to the store too, which isn't here: the user is told that it failed
        jsi.postMessage("""{"name": "restore_purchases"}""")
        // Waits for any toast, then checks that it is the restore error string.
        waitOnMainLooper(30_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(library.getString(R.string.ui_detail_error_restore), ShadowToast.getTextOfLatestToast())

        // skipping the screen closes it
        assertTrue(shadowOf(welcome).webViewClient.shouldOverrideUrlLoading(welcome, "maggio-callback:///skip-screen"))
        waitOnMainLooper(10_000) { page() == null }
        // The preferences record the closed screen under "view_identifier_" plus its identifier,
        // here "welcome" from show_on_launch.
        assertTrue(WelcomeViewPresenter.preferences(library).getBoolean("view_identifier_welcome", false))
    }
}

package fi.selbenix.maggio.library.billing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Restoring purchases from the settings through Google Play Billing: no store answers here, unless a test gives one. */
@RunWith(RobolectricTestRunner::class)
class RestorePurchasesFromAppTest {
    companion object {
        /**
         * Created once for the class, so both tests share the same served files and any answers a
         * test puts on it.
         */
        private val server = StandInServer(File("start"), 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // The start config is parsed and extended, so only the keys put here differ from the
            // plain start config.
            val config = JSONObject(AppStart.startConfig(server))
            config.put("is_iap_enabled", true)
            config.put("entitlements_url", server.baseUrl() + "/entitlements")
            // The paywall's only subscription product is "sub.monthly", the same product id that
            // the second test's store purchase carries.
            config.put(
                "paywall", JSONObject(
                    """{"display_config": {}, "meter": {"free_articles_for_period": 2, "calendar_period": "month"},
                       "iap_products": {"subscription_products": [{"kind": "subscription", "identifier": "sub.monthly", "months": 1}]}}"""
                )
            )
            // The config has to be on the server before any test starts the app, which is why it
            // is put in the class setup.
            server.put("/config/v1", "application/json", config.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    private fun restoreFromTheSettings(): LibraryActivity {
        val library = AppStart.library()
        val root = library.window.decorView
        // The Settings entry is searched for only once its text is on screen, with up to 60
        // seconds of main-looper time.
        waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "Settings" }.performClick()
        val restore = library.getString(R.string.ui_restore_button_title)
        // Each poll draws the decor view into a bitmap of its own size before reading texts, so
        // the wait sees the settings as they are laid out.
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).contains(restore) }
        // the restore that the app starts by itself is not reported; the user's restore is
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // Only a shown, clickable TextView with the restore title is tapped, so a plain label with
        // the same text is not chosen.
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == restore && it.isClickable }.performClick()
        // Any toast ends the wait, and the earlier null check means this toast came from the tap.
        waitOnMainLooper(30_000) { ShadowToast.getTextOfLatestToast() != null }
        return library
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.restorepurchases"])
    fun restoringFromTheSettingsTellsThatItFailedWithoutAStore() {
        val library = restoreFromTheSettings()
        // No billing client factory is set in this test, so the restore ends in the
        // ui_detail_error_restore toast.
        assertEquals(library.getString(R.string.ui_detail_error_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.restoregiven"])
    fun aSubscriptionThatTheTestGivesTheStoreIsRestoredAndSentForTheEntitlements() {
        // The double answers OK and holds purchases per product type; only SUBS gets one, whose
        // purchaseToken "tok-sub" is what the final assertions look for.
        val store = PurchaseManagerTest.StoreDouble(BillingClient.BillingResponseCode.OK)
        store.purchases[BillingClient.ProductType.SUBS] = mutableListOf(
            """{"orderId": "GPA.1", "packageName": "fi.example.app", "productId": "sub.monthly", "purchaseTime": 1700000000000,
                "purchaseState": 0, "purchaseToken": "tok-sub", "acknowledged": true}""",
        )
        // The factory returns the double and hands it the purchases listener the app passes, so
        // the double can report to the app.
        BillingServiceConnector.billingClientFactory = { _, listener -> store.also { it.listener = listener } }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // Three dot-joined parts; only the middle one is built here, as unpadded base64url of a
        // payload listing "premium", the value currentEntitlements must reach.
        val premium = "e30." + encoder.encodeToString("""{"entitlements": ["premium"]}""".toByteArray()) + ".c2ln"
        server.put("/entitlements", "application/json", JSONObject().put("token", premium).toString())

        val library = restoreFromTheSettings()
        assertEquals(library.getString(R.string.ui_subscription_restored), ShadowToast.getTextOfLatestToast())
        // The last request is read, because the restore the app starts by itself can also post to
        // /entitlements.
        val sent = JSONObject(server.received("/entitlements").last().bodyText())
        assertEquals("tok-sub", sent.getJSONArray("subscriptions").getJSONObject(0).getString("purchaseToken"))
        // The entitlements are applied after the toast shows, so they are awaited; while
        // Provider.async is null the condition stays false and polling goes on.
        waitOnMainLooper(30_000) { Provider.async?.entitlementsProvider?.currentEntitlements == listOf("premium") }
    }
}

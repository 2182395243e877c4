/*
 * Tests restorePurchases against StoreDouble, which replaces the billing library's client. Restore
 * queries the store for in-app and subscription purchases. It acknowledges the unacknowledged
 * ones, leaves out a purchase with purchaseState 2 and reports the result through
 * PurchaseManager.Events. restoreWith swaps the static
 * BillingServiceConnector.billingClientFactory before the manager is created, and tearDown puts
 * the default back. RecordingEvents logs which callbacks ran. PaywallIapContext, used as the
 * Events instead, reports to the paywall and keeps the subscription in the user profile.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PurchaseManagerTest {
    /**
     * Captured when the instance is made so tearDown can restore it, because the factory is static
     * and a double left in it would reach later tests.
     */
    private val defaultFactory = BillingServiceConnector.billingClientFactory
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty log.
     */
    private val events = RecordingEvents()

    @After
    fun tearDown() {
        BillingServiceConnector.billingClientFactory = defaultFactory
    }

    /**
     * Builds the JSON from which the billing library's Purchase is made; for example, token
     * "tok-sub" gives orderId "GPA.tok-sub".
     */
    private fun purchaseJson(productId: String, token: String, state: Int, acknowledged: Boolean) =
        JSONObject()
            .put("orderId", "GPA.$token")
            .put("packageName", "fi.example.app")
            .put("productId", productId)
            .put("purchaseTime", 1_700_000_000_000L)
            .put("purchaseState", state)
            .put("purchaseToken", token)
            .put("acknowledged", acknowledged)
            .toString()

    /**
     * The factory must be set before create so the connector gets the double, which is also handed
     * the updates listener. create returns a nullable manager, so the !! fails the test on null.
     * idle() then runs the posted callbacks before the assertions.
     */
    private fun restoreWith(store: StoreDouble, events: PurchaseManager.Events = this.events) {
        BillingServiceConnector.billingClientFactory = { _, listener -> store.also { it.listener = listener } }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Only "sub.monthly" is named as a subscription product.
        val purchaseManager = PurchaseManagerFactory(subscriptionProductIdentifiers = arrayOf("sub.monthly"))
            .create(activity, events)!!
        purchaseManager.restorePurchases()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun restoresTheStoresPurchasesAcknowledgingNewOnesAndLeavingOutStateTwo() {
        val store = StoreDouble(BillingClient.BillingResponseCode.OK)
        // Both in-app purchases are already acknowledged, so only the subscription needs
        // acknowledging.
        store.purchases[BillingClient.ProductType.INAPP] = mutableListOf(
            purchaseJson("single.issue", "tok-single", 0, acknowledged = true),
            purchaseJson("single.other", "tok-state2", 2, acknowledged = true),
        )
        store.purchases[BillingClient.ProductType.SUBS] = mutableListOf(
            purchaseJson("sub.monthly", "tok-sub", 0, acknowledged = false),
        )

        restoreWith(store)

        assertEquals(listOf("restoreStarted", "restoreCompleted"), events.log)
        val restored = events.restored!!
        // tok-state2 is missing: the purchase with purchaseState 2 is left out of the restored
        // in-app purchases.
        assertEquals(listOf("tok-single"), restored.inAppPurchases.map { it.purchaseToken })
        assertEquals(listOf("sub.monthly"), restored.subscriptions.map { it.productId })
        // tok-single was already acknowledged, so acknowledgePurchase ran only for the
        // subscription.
        assertEquals(listOf("tok-sub"), store.acknowledged)
        // What the entitlements endpoint is sent: the store's own fields of each purchase.
        val json = JSONObject(restored.jsonRepresentation()!!)
        assertEquals("tok-sub", json.getJSONArray("subscriptions").getJSONObject(0).getString("purchaseToken"))
    }

    @Test
    fun billingUnavailableFailsTheRestore() {
        // With this set-up code, startConnection leaves ready false.
        val store = StoreDouble(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)

        restoreWith(store)

        // No completion follows the failure, so restored stays null.
        assertEquals(listOf("restoreStarted", "restoreFailed"), events.log)
        assertNull(events.restored)
    }

    @Test
    fun aRestoredSubscriptionIsKeptInTheUserProfileAndReportedToThePaywall() {
        val store = StoreDouble(BillingClient.BillingResponseCode.OK)
        store.purchases[BillingClient.ProductType.SUBS] = mutableListOf(
            purchaseJson("sub.monthly", "tok-sub", 0, acknowledged = true),
        )
        // Points the gateway at a user profile so that restored purchases have somewhere to be
        // kept.
        UserProfilePurchasedProductsGateway.configure(UserProfile.newInstance(RuntimeEnvironment.getApplication()))
        val reported = mutableListOf<Pair<InAppPurchaseDescriptions?, Boolean>>()
        var activeSubscriptionRestored = false
        // The paywall context takes a predicate that always answers true and a callback that
        // records each pair of descriptions and failure flag.
        val paywall = PaywallIapContext({ true }) { descriptions, failed -> reported += descriptions to failed }
        paywall.restoredActiveSubscriptionCallback = { activeSubscriptionRestored = true }

        restoreWith(store, paywall)

        // Exactly one report was made, and it was not a failure.
        assertEquals(listOf("sub.monthly"), reported.single().first!!.subscriptions.map { it.productId })
        assertEquals(false, reported.single().second)
        assertEquals(true, activeSubscriptionRestored)
        // Kept for the entitlements requests of the next start.
        val kept = UserProfile.newInstance(RuntimeEnvironment.getApplication()).purchasedProducts!!
        // The token is read back through a second UserProfile instance, not the one given to the
        // gateway.
        assertEquals(listOf("tok-sub"), kept.subscriptions.map { it.purchaseToken })
    }

    /**
     * Records callback names in call order; the product-list callbacks record nothing, so the log
     * shows only purchase and restore events.
     */
    private class RecordingEvents : PurchaseManager.Events {
        val log = mutableListOf<String>()
        /**
         * Holds the descriptions of the last completed restore; it stays null if no restore
         * completed.
         */
        var restored: InAppPurchaseDescriptions? = null

        override fun onStartPurchase(product: InAppBillingProduct) { log += "startPurchase" }
        override fun onStartPurchaseFailed() { log += "startPurchaseFailed" }
        override fun onPurchaseCanceled() { log += "purchaseCanceled" }
        override fun onPurchaseCompleted(purchaseDescriptions: InAppPurchaseDescriptions) { log += "purchaseCompleted" }
        override fun onPurchaseFailed() { log += "purchaseFailed" }
        override fun onPurchaseStarted() { log += "purchaseStarted" }
        override fun onRestoreCompleted(purchaseDescriptions: InAppPurchaseDescriptions) {
            log += "restoreCompleted"
            restored = purchaseDescriptions
        }
        override fun onRestoreFailed() { log += "restoreFailed" }
        override fun onRestoreStarted() { log += "restoreStarted" }
        override fun onSingleProductsFailed() {}
        override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {}
        override fun onSingleProductsUpdating() {}
        override fun onSubscriptionProductsUpdating() {}
        override fun onSubscriptionProductsFailed() {}
        override fun onSubscriptionProducts(subscriptionsData: List<InAppBillingProduct>) {}
    }

    /**
     * The store as the billing library presents it: set-up answers [setupCode]; the purchases are the test's,
     * by product type (JSON as the store writes it); acknowledging marks a purchase acknowledged.
     */
    internal class StoreDouble(private val setupCode: Int) : BillingClient() {
        /**
         * Set by the factory lambda in restoreWith to the listener that the connector passes.
         */
        var listener: PurchasesUpdatedListener? = null
        /**
         * Keyed by BillingClient.ProductType; a type with no entry answers with an empty list
         * through orEmpty.
         */
        val purchases = mutableMapOf<String, MutableList<String>>()
        /**
         * Tokens in the order they were acknowledged.
         */
        val acknowledged = mutableListOf<String>()
        /**
         * True only after a connection whose set-up code was OK, and false again after
         * endConnection.
         */
        private var ready = false

        /**
         * Builds a result carrying only a response code.
         */
        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

        override fun isReady() = ready
        override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED

        /**
         * Answers at once on the caller's thread, with no delay.
         */
        override fun startConnection(listener: BillingClientStateListener) {
            ready = setupCode == BillingResponseCode.OK
            listener.onBillingSetupFinished(result(setupCode))
        }

        override fun endConnection() {
            ready = false
        }

        /**
         * Each stored JSON becomes a Purchase with a fixed signature, and the response is OK even
         * when the client is not ready.
         */
        override fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) {
            val list = purchases[productType].orEmpty().map { Purchase(it, "signature") }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list)
        }

        /**
         * Records the token and rewrites every matching purchase in all product types as
         * acknowledged, so a later query sees the change. An unknown token changes nothing but is
         * still answered OK.
         */
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
            acknowledged += params.purchaseToken
            for (list in purchases.values) {
                list.replaceAll { json ->
                    val purchase = JSONObject(json)
                    if (purchase.getString("purchaseToken") == params.purchaseToken) {
                        purchase.put("acknowledged", true).toString()
                    } else {
                        json
                    }
                }
            }
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
        }

        /**
         * Product queries always succeed with no products.
         */
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), emptyList())
        }

        /**
         * Every override from here on throws, so any call the tests do not expect fails loudly.
         */
        override fun isFeatureSupported(feature: String) = unused()
        override fun launchBillingFlow(activity: Activity, params: com.android.billingclient.api.BillingFlowParams) = unused()
        override fun showAlternativeBillingOnlyInformationDialog(
            activity: Activity,
            listener: com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener,
        ) = unused()
        override fun showExternalOfferInformationDialog(
            activity: Activity,
            listener: com.android.billingclient.api.ExternalOfferInformationDialogListener,
        ) = unused()
        override fun showInAppMessages(
            activity: Activity,
            params: com.android.billingclient.api.InAppMessageParams,
            listener: com.android.billingclient.api.InAppMessageResponseListener,
        ) = unused()
        override fun consumeAsync(
            params: com.android.billingclient.api.ConsumeParams,
            listener: com.android.billingclient.api.ConsumeResponseListener,
        ): Unit = unused()
        override fun createAlternativeBillingOnlyReportingDetailsAsync(
            listener: com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener,
        ): Unit = unused()
        override fun createExternalOfferReportingDetailsAsync(
            listener: com.android.billingclient.api.ExternalOfferReportingDetailsListener,
        ): Unit = unused()
        override fun getBillingConfigAsync(
            params: com.android.billingclient.api.GetBillingConfigParams,
            listener: com.android.billingclient.api.BillingConfigResponseListener,
        ): Unit = unused()
        override fun isAlternativeBillingOnlyAvailableAsync(
            listener: com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener,
        ): Unit = unused()
        override fun isExternalOfferAvailableAsync(
            listener: com.android.billingclient.api.ExternalOfferAvailabilityListener,
        ): Unit = unused()
        override fun queryPurchaseHistoryAsync(
            params: com.android.billingclient.api.QueryPurchaseHistoryParams,
            listener: com.android.billingclient.api.PurchaseHistoryResponseListener,
        ): Unit = unused()
        override fun queryPurchaseHistoryAsync(
            productType: String,
            listener: com.android.billingclient.api.PurchaseHistoryResponseListener,
        ): Unit = unused()
        override fun queryPurchasesAsync(
            params: com.android.billingclient.api.QueryPurchasesParams,
            listener: PurchasesResponseListener,
        ): Unit = unused()
        override fun querySkuDetailsAsync(
            params: com.android.billingclient.api.SkuDetailsParams,
            listener: com.android.billingclient.api.SkuDetailsResponseListener,
        ): Unit = unused()

        /**
         * Returning Nothing lets this one call satisfy each override's return type.
         */
        private fun unused(): Nothing = throw UnsupportedOperationException("not used by these tests")
    }
}

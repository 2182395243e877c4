package fi.selbenix.maggio.library.entitlements

import android.app.Application
import android.os.Looper
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.standin.StandInServer
import java.util.Base64
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EntitlementsProviderTest {
    private val server = StandInServer()
    /**
     * MainScope works on the main dispatcher, which refresh drives by idling the main looper;
     * tearDown cancels it.
     */
    private val scope = MainScope()
    private val tokens = Tokens()
    private val purchases = Purchases()
    private lateinit var provider: EntitlementsProvider
    private val updates = mutableListOf<EntitlementsUpdate>()
    private var logouts = 0

    @Before
    fun setUp() {
        server.begin()
        val context = RuntimeEnvironment.getApplication()
        val gson = GsonProvider.defaultGson
        // allowNetworkUpdate always answers true, so refreshes are never held back by it.
        provider = EntitlementsProvider(
            endpoint = EntitlementsEndpoint.create("${server.baseUrl()}/entitlements", null),
            downloadFactory = UrlAsyncFactory(AppdataNetworkingImpl(context)),
            tokenGateway = tokens,
            purchasedProductsGateway = purchases,
            gson = gson,
            entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(context, gson),
            allowNetworkUpdate = { true },
            scope = scope,
        )
        // Subscribed before any refresh, so every update is recorded; the tests expect one per
        // refresh.
        provider.entitlementsUpdate.subscribe { updates += it }
        provider.unauthorizedResponseObservable.subscribe { logouts++ }
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.stop()
    }

    /**
     * jwt() with no arguments lists no entitlements, and equal arguments always give the same
     * string, so a test can rebuild the expected bearer value.
     */
    private fun jwt(vararg entitlements: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("sub", "user-1").put("entitlements", JSONArray(entitlements.toList()))
        return encoder.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + ".c2ln"
    }

    private fun refresh() {
        var done = false
        // Both callback arguments are ignored; only the callback running ends the wait.
        provider.refreshEntitlementsIgnoringExpiryWithCallback().subscribe { _, _ -> done = true }
        val deadline = System.currentTimeMillis() + 20_000
        // Idling runs work posted to the main looper, and the 10 ms sleep leaves time for other
        // threads; after 20 seconds the assertion below fails.
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("entitlements refresh did not complete", done)
    }

    @Test
    fun postsTheUsersTokenAndPurchasesAndAppliesTheEntitlementsAnswered() {
        // The user's token lists no entitlements; the ones applied must come from the answer.
        tokens.setToken(jwt())
        purchases.setPurchasedProducts(
            InAppPurchaseDescriptions(
                emptyList(),
                listOf(InAppBillingPurchase("GPA.1", "fi.example.app", "sub.monthly", 1L, 0, "tok-sub")),
            )
        )
        val granted = jwt("premium", "metered")
        // analytics_data sent with the token is kept, and read back below as analyticsData.
        server.put("/entitlements", "application/json", """{"token": "$granted", "analytics_data": {"tier": "gold"}}""")

        refresh()

        val request = server.received("/entitlements").single()
        assertEquals("POST", request.method)
        // The bearer value is the user's own token, not the one the endpoint answers.
        assertEquals("Bearer ${jwt()}", request.headers["authorization"])
        val body = JSONObject(request.bodyText())
        assertEquals("tok-sub", body.getJSONArray("subscriptions").getJSONObject(0).getString("purchaseToken"))
        assertEquals(granted, provider.jwt)
        // The entitlements keep the order of the answered token's payload.
        assertEquals(listOf("premium", "metered"), provider.currentEntitlements)
        assertEquals(granted, (updates.single() as EntitlementsUpdate.Success).jwt)
        assertEquals("gold", provider.analyticsData!!["tier"])
    }

    @Test
    fun anUnauthorizedAnswerLogsOutOnlyWithTheLogoutMarker() {
        tokens.setToken(jwt("premium"))
        // A 401 with no extra headers.
        server.put("/entitlements", 401, "application/json", "{}".toByteArray(), emptyMap())

        refresh()

        // Without the marker there is no logout, only a failure update.
        assertEquals(0, logouts)
        assertTrue(updates.single() is EntitlementsUpdate.Failure)

        server.put("/entitlements", 401, "application/json", "{}".toByteArray(), mapOf("richie-logout" to "1"))

        refresh()

        assertEquals(1, logouts)
        // The logout is signalled, yet the entitlements of the stored token, "premium", are kept.
        assertEquals(listOf("premium"), provider.currentEntitlements)
    }

    @Test
    fun withoutTokenOrPurchasesNothingIsAskedAndTheEntitlementsAreCleared() {
        // Both gateways are still null here.
        refresh()

        assertTrue(server.received().isEmpty())
        // Clearing shows as a Success whose jwt is null.
        assertNull((updates.single() as EntitlementsUpdate.Success).jwt)
        assertEquals(emptyList<String>(), provider.currentEntitlements)
    }

    /**
     * Keeps the token in memory; the provider reads it and may set it.
     */
    private class Tokens : TokenGateway {
        private var value: String? = null
        override fun getToken(): String? = value
        override fun setToken(token: String?) {
            value = token
        }
    }

    /**
     * Keeps the purchases in memory in the same way, null until a test sets them.
     */
    private class Purchases : PurchasedProductsGateway {
        private var value: InAppPurchaseDescriptions? = null
        override fun getPurchasedProducts(): InAppPurchaseDescriptions? = value
        override fun setPurchasedProducts(inAppPurchaseDescriptions: InAppPurchaseDescriptions?) {
            value = inAppPurchaseDescriptions
        }
    }
}

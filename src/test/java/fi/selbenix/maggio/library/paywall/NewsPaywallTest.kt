/*
 * Runs NewsPaywall as the app builds it, with an EntitlementsProvider that reaches an in-memory
 * JWT and makes no network updates, against a fixed feed of articles. The meter grants two metered
 * articles per calendar month to holders of the "metered" entitlement. state asks the paywall for
 * an article's access state, and read asks the meter to open one; both idle the main looper so the
 * results arrive before the assertions. Each startPaywall call makes a new paywall that reads what
 * earlier ones stored in shared preferences, which is how the restart and new-month cases are set
 * up.
 */
package fi.selbenix.maggio.library.paywall

import android.app.Application
import android.content.Context
import android.os.Looper
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsPaywallTest {
    /**
     * Robolectric's application; its shared preferences keep the meter between startPaywall calls
     * within one test.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test sets the token before calling startPaywall; the provider built there reaches it
     * through TokenGateway.
     */
    private val tokens = Tokens()

    // The meter of the app config's "paywall" section.
    private val meterConfig = GsonProvider.defaultGson.fromJson(
        """{"free_articles_for_period": 2, "calendar_period": "month", "required_entitlements": ["metered"],
           "display_config": {"meter_free_articles_text": {"other": "%d free articles left", "one": "%d free article left"},
                              "meter_get_access_text": "Subscribe"}}""",
        NewsPaywallMeterConfig::class.java,
    )

    /**
     * Every article needs "premium". metered decides whether the meter may open it instead. Ids
     * are random on each call, so lookups go by publisherId.
     */
    private fun feedArticle(publisherId: String, metered: Boolean = true) =
        NewsArticleFeedArticle(
            id = UUID.randomUUID().toString(),
            publisherId = publisherId,
            accessEntitlements = listOf("premium"),
            metered = metered,
        )

    /**
     * Keyed by publisherId, the value NewsArticle carries; getValue in startPaywall throws for any
     * id not listed here.
     */
    private val feed = listOf(feedArticle("a1"), feedArticle("a2"), feedArticle("a3"), feedArticle("locked", metered = false))
        .associateBy { it.publisherId }

    /** The paywall as the app makes it at its start. */
    private fun startPaywall(): NewsPaywall {
        val gson = GsonProvider.defaultGson
        // allowNetworkUpdate returns false, so the provider makes no network updates. The tests
        // change entitlements only through the token they set.
        val entitlementsProvider = EntitlementsProvider(
            endpoint = EntitlementsEndpoint.create("http://127.0.0.1:9/entitlements", null),
            downloadFactory = UrlAsyncFactory(AppdataNetworkingImpl(context)),
            tokenGateway = tokens,
            purchasedProductsGateway = NoPurchases(),
            gson = gson,
            entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(context, gson),
            allowNetworkUpdate = { false },
            scope = MainScope(),
        )
        // The lambda resolves an article to its feed entry as an already completed Single.
        return NewsPaywall.create(
            context,
            meterConfig,
            { article -> Single.just(feed.getValue(article.publisherId)) },
            entitlementsProvider,
            CompositeDisposable(),
        )
    }

    /**
     * Builds a dotted three-part token: an unpadded URL-safe Base64 of "{}", the same encoding of
     * {"entitlements": [...]}, and a fixed last part. For example, jwt("metered") carries the list
     * ["metered"].
     */
    private fun jwt(vararg entitlements: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = JSONObject().put("entitlements", JSONArray(entitlements.toList()))
        return encoder.encodeToString("{}".toByteArray()) + "." + encoder.encodeToString(payload.toString().toByteArray()) + ".c2ln"
    }

    private fun NewsPaywall.state(publisherId: String): NewsArticleAccessState {
        var state: NewsArticleAccessState? = null
        // The callback gets the value, or null on error. Idling the main looper lets a result
        // delivered there arrive, and !! fails the test if none did.
        accessStateForArticle(NewsArticle(publisherId)).subscribe { value, _ -> state = value }
        shadowOf(Looper.getMainLooper()).idle()
        return state!!
    }

    /**
     * Asks the meter to open the article, then idles the main looper so any work posted there runs
     * before the next step.
     */
    private fun NewsPaywall.read(publisherId: String) {
        requestMeteredAccessToArticle(NewsArticle(publisherId))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theMeterGivesItsFreeArticlesOfThePeriodAndKeepsThemAcrossARestart() {
        tokens.setToken(jwt("metered"))
        val paywall = startPaywall()

        assertEquals(NewsArticleAccessState.CanBeAccessedViaMeteredPaywall, paywall.state("a1"))
        // With two free articles, a1 uses one and leaves one, a2 uses the second, and a3 then
        // finds the meter full.
        paywall.read("a1")
        assertEquals(NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter), paywall.state("a1"))
        assertEquals("1 free article left", paywall.getRemainingFreeArticlesStateText())
        paywall.read("a2")
        paywall.read("a3")
        assertEquals(NewsArticleAccessState.MeteredPaywallFull, paywall.state("a3"))
        // "locked" is not metered, so the meter cannot open it and premium access is required.
        assertEquals(NewsArticleAccessState.NeedsPremiumAccess, paywall.state("locked"))

        val restarted = startPaywall()
        // The used ids a1 and a2 were stored, so the new instance counts 2 and still opens a2
        // through the meter.
        assertEquals(2, restarted.numberOfUsedFreeArticles)
        assertEquals(NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter), restarted.state("a2"))
        assertEquals(NewsArticleAccessState.MeteredPaywallFull, restarted.state("a3"))
    }

    @Test
    fun aNewCalendarMonthStartsTheMeterAgain() {
        tokens.setToken(jwt("metered"))
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis
        // Writes the meter record in the form the paywall reads, with its period a month back.
        // commit is synchronous, so the record is written before startPaywall reads it.
        context.getSharedPreferences("news_paywall_meter", Context.MODE_PRIVATE).edit()
            .putString("RichieNewsPaywall", """{"UsedIds": ["a1", "a2"], "CalendarPeriod": $lastMonth}""")
            .commit()

        val paywall = startPaywall()

        // The stored month is not the current one, so the used ids are dropped and the count
        // starts again at zero.
        assertEquals(0, paywall.numberOfUsedFreeArticles)
        assertEquals(NewsArticleAccessState.CanBeAccessedViaMeteredPaywall, paywall.state("a1"))
    }

    @Test
    fun entitlementsDecideBeforeTheMeter() {
        tokens.setToken(jwt("premium"))
        assertEquals(NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements), startPaywall().state("a1"))

        // Without an entitlement that the meter requires, metered articles are not free.
        tokens.setToken(jwt("other"))
        // The meter's required_entitlements lists only "metered", so a token holding "other" gets
        // neither premium access nor the meter.
        assertEquals(NewsArticleAccessState.NoAccess, startPaywall().state("a1"))
    }

    /**
     * In-memory token for one test instance; it stays null until setToken is called.
     */
    private class Tokens : TokenGateway {
        private var value: String? = null
        override fun getToken(): String? = value
        override fun setToken(token: String?) {
            value = token
        }
    }

    /**
     * Reports no purchased products and discards any that are set.
     */
    private class NoPurchases : PurchasedProductsGateway {
        override fun getPurchasedProducts(): InAppPurchaseDescriptions? = null
        override fun setPurchasedProducts(inAppPurchaseDescriptions: InAppPurchaseDescriptions?) {}
    }
}

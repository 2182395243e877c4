package fi.selbenix.maggio.library.event

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryAnalyticsTest {
    /**
     * The server starts as soon as the test instance is built, so there is no setup method.
     */
    private val server = StandInServer().apply { begin() }
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        LibraryAnalytics.reset()
        server.stop()
    }

    /**
     * Fails after 20 seconds if fewer requests arrived, and also when more than count did, since
     * the check is exact.
     */
    private fun awaitRequests(path: String, count: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        while (server.received(path).size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(count, server.received(path).size)
    }

    /**
     * The events JSON is wrapped as {"events": ...} before decoding; a caller can pass its own
     * ScreenIdCoordinator so the test can move to a new screen itself.
     */
    private fun configureHttpLogger(events: String, screenIdCoordinator: ScreenIdCoordinator = ScreenIdCoordinator()) {
        val httpLogger = HttpEventLogger(
            JsonSerialization.default.decodeFromString(HttpAnalyticsConfiguration.serializer(), """{"events": $events}"""),
            null,
            URLDownloadQueue("analytics", context),
            "TestAgent/1.0",
            { null },
            null,
            AppInstallIdentifier(context.getSharedPreferences("analytics", Context.MODE_PRIVATE)),
            SharedStateStorage(),
        )
        LibraryAnalytics.configure(listOf(httpLogger), AnalyticsSessionIdCoordinator(), screenIdCoordinator)
    }

    @Test
    fun aTappedPushNotificationReachesTheHttpLoggerWithTheSessionAndScreenIds() {
        val screenIdCoordinator = ScreenIdCoordinator()
        configureHttpLogger(
            """{"Push notifications: tapped": [{"method": "GET",
            "url": "${server.baseUrl()}/push?id={{analyticsId}}&found={{wasFound}}&session={{SessionId}}&screen={{ScreenId}}"}]}""",
            screenIdCoordinator,
        )

        // The session starts before the first tap and is resumed before the second; the second
        // request is expected to carry a different session id.
        LibraryAnalytics.startSession()
        // This screen id is set once, so both requests must carry the same one.
        screenIdCoordinator.onUserNavigatedToNewScreen()
        userDidTapAPushNotification(PushArticleTapInfo("item-1", true, mapOf("topic" to "sports")))
        LibraryAnalytics.resumeSession()
        // A null tap info still sends the event, with an empty id.
        userDidTapAPushNotification(null)

        awaitRequests("/push", 2)
        // The two requests may arrive in either order.
        val (first, second) = server.received("/push").map { Uri.parse("http://h/?" + it.query) }
            .sortedByDescending { it.getQueryParameter("id") }
        assertEquals("item-1", first.getQueryParameter("id"))
        assertEquals("true", first.getQueryParameter("found"))
        assertEquals(36, first.getQueryParameter("session")!!.length)
        assertEquals(36, first.getQueryParameter("screen")!!.length)
        assertEquals("", second.getQueryParameter("id"))
        assertNotEquals(first.getQueryParameter("session"), second.getQueryParameter("session"))
        assertEquals(first.getQueryParameter("screen"), second.getQueryParameter("screen"))
    }

    @Test
    fun anEditionsPageEventReachesTheHttpLoggerUnderANewScreenId() {
        configureHttpLogger(
            """{"Did navigate to page": [{"method": "GET", "url": "${server.baseUrl()}/page?page={{page}}&screen={{ScreenId}}"}]}""",
        )
        // The listener is given LibraryAnalyticsEventLogger, so its events reach the logger
        // configured above.
        val editionsListener = EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger)

        // The "page" entry of the event map fills the {{page}} placeholder of the URL.
        editionsListener.onAnalyticsEvent(AnalyticsEvent(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE, mapOf("page" to "3"), null))
        editionsListener.onAnalyticsEvent(AnalyticsEvent(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE, mapOf("page" to "4"), null))

        awaitRequests("/page", 2)
        // Sorted by page because the two requests may arrive in either order.
        val pages = server.received("/page").map { Uri.parse("http://h/?" + it.query) }.sortedBy { it.getQueryParameter("page") }
        assertEquals(listOf("3", "4"), pages.map { it.getQueryParameter("page") })
        // Each page navigation moves to a new screen, so the two screen ids differ.
        assertNotEquals(pages[0].getQueryParameter("screen"), pages[1].getQueryParameter("screen"))
    }
}

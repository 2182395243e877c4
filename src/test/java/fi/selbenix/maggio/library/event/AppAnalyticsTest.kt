package fi.selbenix.maggio.library.event

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's analytics as the app config names them: the HTTP event logger of "analytics_configuration" posts the
 * events of the app's launch and of a tab selected to the stand-in, each with its body rendered from its template.
 */
@RunWith(RobolectricTestRunner::class)
class AppAnalyticsTest {
    companion object {
        private val server = StandInServer(File("start"), 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }


    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.analytics"])
    fun theLaunchAndATabSelectedPostTheirEventsToTheConfiguredEndpoint() {
        // Builds one action for an event: a POST to /events with the given body template; all
        // three events use it.
        val post = { body: String ->
            JSONArray().put(JSONObject().put("method", "POST").put("url", server.baseUrl() + "/events").put("body_json", body))
        }
        val config = JSONObject(AppStart.startConfig(server))
        // Puts a Sports tab showing the front page at index 1 of tabs_configuration, then appends
        // a settings tab titled Settings.
        config.getJSONArray("tabs_configuration").put(1, JSONObject().put("name", "Sports").put("url_content", server.baseUrl() + "/front.html"))
            .put(JSONObject().put("name", "_settings_").put("title", "Settings"))
        // Each template has one placeholder for the logger to fill: the session id, the bundle id
        // or the tab identifier.
        config.put("analytics_configuration", JSONObject().put("events", JSONObject()
            .put("Did start session", post("""{"event": "Did start session", "session": "{{SessionId}}"}"""))
            .put("Did Launch To Foreground", post("""{"event": "Did Launch To Foreground", "app": "{{BundleID}}"}"""))
            .put("Did navigate to app tab", post("""{"event": "Did navigate to app tab", "tab": "{{TabIdentifier}}"}"""))))
        server.put("/config/v1", "application/json", config.toString())

        val library = AppStart.library()
        waitOnMainLooper(60_000) { AppStart.texts(library.window.decorView).contains("Sports") }
        val bodies = { server.received("/events").map { JSONObject(it.bodyText()) } }
        try {
            // the first tab shown
            waitOnMainLooper(30_000) { bodies().any { it.optString("tab") == "frontpage" } }
            val sports = AppStart.views(library.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Sports" }
            sports.performClick()
            val expected = setOf("Did start session", "Did Launch To Foreground", "Did navigate to app tab frontpage", "Did navigate to app tab sports")
            // Each event is keyed by its name plus its tab, if any: the two navigations give "...
            // frontpage" and "... sports", while an event without a tab keeps only its name once
            // trim drops the trailing space.
            val events = { bodies().map { (it.getString("event") + " " + it.optString("tab")).trim() }.toSet() }
            waitOnMainLooper(30_000) { events().containsAll(expected) }
            // Set equality means no other event name reached /events.
            assertEquals(expected, events())
            // Only the launch event has an app field; optString gives "" for the others and
            // ifEmpty drops them, so exactly one body carried the package name.
            assertEquals(listOf("fi.selbenix.maggio.library.standalone"), bodies().mapNotNull { it.optString("app").ifEmpty { null } })
        } finally {
            println("The stand-in received at /events:\n  " + server.received("/events").joinToString("\n  ") { it.bodyText() })
        }
    }
}

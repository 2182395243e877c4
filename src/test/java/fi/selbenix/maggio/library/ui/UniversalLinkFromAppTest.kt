/*
 * Checks that a universal link to an article opens that article. The test extends the start config
 * with a news section, whose JavaScript parser turns a path ending in /article/<id> into an
 * article result, and with a news tab in the first tab slot. It serves that config, an empty front
 * section and an article a1, then starts LaunchActivity with a VIEW intent for a link on the app's
 * universal link host. It checks that LibraryActivity is started with a1 as the publisher item id,
 * builds that activity, and waits for a WebView whose URL contains a1. The finally block prints
 * the shown texts and the server's request paths, whether the wait passes or fails.
 */
package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A universal link that starts the app (the folder `start`, as LaunchActivityTest serves it, with a news config). */
@RunWith(RobolectricTestRunner::class)
class UniversalLinkFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Unlike the other start tests, no config is served here: the test serves its own
            // after adding the news keys.
            AppStart.serve(server)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }

    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.universallink"])
    fun aUniversalLinkToAnArticleOpensTheArticle() {
        val config = JSONObject(AppStart.startConfig(server))
        config.put(
            "news", JSONObject()
                .put("articles_base_url", server.baseUrl() + "/articles/")
                .put("universal_link_parser_js", "function parse(url) { var m = url.match(/\\/article\\/([a-z0-9]+)$/); return m ? { result_type: \"article\", id: m[1] } : { result_type: \"none\" }; }")
        )
        // a news tab, whose feed the app looks the linked article up in before it downloads it
        config.getJSONArray("tabs_configuration").put(
            0, JSONObject().put("name", "News").put("news_feed_config", JSONObject().put("url", server.baseUrl() + "/sections/front.json"))
        )
        // The feed lists no articles, so the lookup in it finds nothing. With articles_base_url
        // set to base + "/articles/", the id a1 leads to /articles/a1, which is served next.
        server.put("/sections/front.json", "application/json", """{"section": {"name": "Front"}, "articles": []}""")
        server.put("/config/v1", "application/json", config.toString())
        server.put(
            "/articles/a1", "application/json",
            """{"publisher_id": "a1", "title": "Harbour opens for the summer",
                "content_html_document": "<html><body><h1>Harbour opens for the summer</h1></body></html>"}""",
        )

        // the link as the host hands it to the app's launch activity (the manifest's universal link filter)
        val link = "https://" + RuntimeEnvironment.getApplication().getString(R.string.m_universal_links_host) + "/article/a1"
        AppStart.install()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        waitOnMainLooper(60_000) { shadowOf(launch).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent from the queue, and the checks and the build
        // below use this copy.
        val started = shadowOf(launch).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, started.component?.className)
        assertEquals("a1", started.getStringExtra("publisher-item-id"))

        val library = Robolectric.buildActivity(LibraryActivity::class.java, started).setup().get()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.views(screen).any { it is WebView && it.url?.contains("a1") == true } }
            // URL(url).readText fetches the page again from the test JVM, so the WebView's URL has
            // to be one that the JVM itself can open.
            val url = AppStart.views(screen).filterIsInstance<WebView>().first { it.url?.contains("a1") == true }.url!!
            // The regex has no DOTALL flag, so the heading has to sit on one line; find returns
            // the first match, or null if there is none, which fails the assert.
            assertEquals("<h1>Harbour opens for the summer</h1>", Regex("<h1>.*</h1>").find(URL(url).readText())?.value)
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.path })
        }
    }
}

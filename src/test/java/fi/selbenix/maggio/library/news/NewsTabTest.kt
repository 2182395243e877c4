package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.localnews.LocalNewsEditorJavascriptInterface
import fi.selbenix.maggio.library.n3k.N3kSpecJson.call
import fi.selbenix.maggio.library.n3k.N3kSpecJson.layout
import fi.selbenix.maggio.library.n3k.N3kSpecJson.num
import fi.selbenix.maggio.library.n3k.N3kSpecJson.ref
import fi.selbenix.maggio.library.n3k.N3kSpecJson.spec
import fi.selbenix.maggio.library.n3k.N3kSpecJson.str
import fi.selbenix.maggio.library.n3k.N3kSpecJson.styling
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The news jobs from the app's start: a news tab of the app config shows its section feed, laid out by the N3K
 * layouts of the asset pack; tapping an article opens it; a search tab shows what the search feed finds; a signed-in
 * reader's tap on an item's save action puts it to the saved articles list of the List API; the settings' offline
 * reading downloads the section's articles into the news cache, from which they open; a local news tab merges the
 * feeds that the reader chose on its feed selection page.
 */
@RunWith(RobolectricTestRunner::class)
class NewsTabTest {
    companion object {
        private val server = StandInServer()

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

    /** The title of an article, in the "title" text style, tapped to open the article. */
    private val title = """{"text": {"source": ${ref("self.article.title")}, "textStyle": ${ref("title")}, "tapTarget": ${ref("self.article")}}}"""

    /** The N3K layouts of the asset pack: each article is a line of [content] (its title unless told). */
    private fun layouts(vararg content: String = arrayOf(title)) = spec(
        articleLayouts = listOf(layout(ref("true"), styling(num(2), *content))),
    ).replace(
        """"textStyles": {}""",
        """"textStyles": {"title": {"value": {"alignment": "left", "color": {"ref": ["redColor"]}, "family": "system",
           "size": ${num(16)}, "style": "normal", "weight": 400}}}""",
    )

    /**
     * Serves the app config with a news tab of [feed] (and [more] of the config, more [tabs]), its [layouts] and other
     * [assets] in the asset pack, and the analytics token.
     */
    private fun serveApp(feed: String, more: String = "", layouts: String = layouts(), tabs: String = "", assets: Map<String, String> = emptyMap()) {
        val files = (assets + ("news3000.json" to layouts)).map { (file, text) ->
            server.put("/assets/$file", "application/octet-stream", text)
            val sha256 = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
            """{"file": "$file", "bytes": ${text.toByteArray().size}, "sha256": "$sha256", "encryption": null}"""
        }
        server.put("/assets/manifest.json", "application/json", """{"files": [${files.joinToString()}]}""")
        server.put("/sections/front.json", "application/json", feed)
        server.put("/analytics-upload/v1/new-token", "application/json", java.io.File("start/analytics-upload/v1/new-token").readText())
        server.put(
            "/config/v1", "application/json",
            """
            {"richie_app_id": "fi.example.daily",
             "asset_pack_manifest_url": "${server.baseUrl()}/assets/manifest.json",
             "news_layouts_asset": "news3000.json",
             "news": {"articles_base_url": "${server.baseUrl()}/articles/"},$more
             "tabs_configuration": [
                {"name": "News", "news_feed_config": {"url": "${server.baseUrl()}/sections/front.json"}},
$tabs
                {"name": "_settings_", "title": "Settings"}
             ]}
            """.trimIndent(),
        )
    }


    /** A finger's tap in the middle of [view], as the window gets it. */
    private fun tap(screen: View, view: View) {
        val place = IntArray(2).also { view.getLocationInWindow(it) }
        val x = place[0] + view.width / 2f
        val y = place[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.news"])
    fun theNewsTabShowsItsSectionAndOpensAnArticle() {
        serveApp(
            """
            {"section": {"name": "Front"},
             "articles": [
                {"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"},
                {"publisher_id": "a2", "title": "Council meets on Monday", "layout": "big"}
             ]}
            """.trimIndent()
        )

        server.put(
            "/articles/a1", "application/json",
            """{"publisher_id": "a1", "title": "Harbour opens for the summer",
                "content_html_document": "<html><body><h1>Harbour opens for the summer</h1><p>Boats are back.</p></body></html>"}""",
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) {
                AppStart.texts(screen).containsAll(listOf("Harbour opens for the summer", "Council meets on Monday"))
            }

            // a tap on the first title opens the article: its page is a web view of the local article server
            tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Harbour opens for the summer" })
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.url?.startsWith("http://") == true } }
            val url = AppStart.views(screen).filterIsInstance<WebView>().first { it.url?.startsWith("http://") == true }.url!!
            assertEquals("<h1>Harbour opens for the summer</h1>", Regex("<h1>.*</h1>").find(URL(url).readText())?.value)
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(library.window.decorView).joinToString("\n  "))
            println("requests: " + server.received().map { it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newssearch"])
    fun theSearchTabShowsTheArticlesFoundOrSaysNoneWereFound() {
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""",
            """
             "tab_groups": [{"name": "Front", "icon": "front.png", "tabs": ["news"]},
                            {"name": "Search", "icon": "search.png", "search_base_url": "${server.baseUrl()}/search?q={{query}}"}],
            """.trimEnd(),
        )
        server.put("/search?q=ferry", "application/json", """{"articles": [{"publisher_id": "s1", "title": "Ferry timetable for the summer", "layout": "big"}]}""")
        server.put("/search?q=zeppelin", "application/json", """{"articles": []}""")

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Search") }
            var tab: View = AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Search" && it.isShown }
            while (!tab.isClickable) tab = tab.parent as View
            tab.performClick()
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is SearchView && it.isShown } }
            val search = AppStart.views(screen).filterIsInstance<SearchView>().first { it.isShown }

            search.setQuery("ferry", true)
            waitOnMainLooper(30_000) { AppStart.texts(screen).contains("Ferry timetable for the summer") }

            search.setQuery("zeppelin", true)
            waitOnMainLooper(30_000) { ShadowToast.getTextOfLatestToast() == Provider.static.localeContext.getString(R.string.ui_news_search_empty_result) }
            assertFalse(AppStart.texts(screen).contains("Ferry timetable for the summer"))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.path + (it.query?.let { q -> "?$q" } ?: "") })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.savedarticles"])
    fun aSignedInReaderSavesAnArticleToTheSavedArticlesList() {
        // the reader signed in before: the app keeps the token that its entitlements backend handed out
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val token = encoder.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." +
            encoder.encodeToString("""{"sub":"reader-1","entitlements":[]}""".toByteArray()) + ".c2ln"
        AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("fi.selbenix.maggio.library.UserProfile.DISTFREE_TOKEN", token).commit()
        server.put("/entitlements", "application/json", """{"token": "$token"}""")
        server.put("/lists", "application/json", """{"data": {"saved-list": []}}""")
        server.put("/lists/saved-list/a1", "application/json", "{}")

        // each article: its title, and a "Save" that toggles it in the saved articles ("Saved" when it is there)
        val publisherId = ref("self.article.publisherID")
        fun savedArticles(function: String) =
            """{"atom": {"ref": {"name": "self", "specifier": {"name": ["savedArticles", false, {"name": ["$function", false, {"call": [[$publisherId], false]}]}]}}}}"""
        val toggle = savedArticles("toggle")
        val contains = savedArticles("contains")
        val save = """{"text": {"source": ${call("if", contains, str("Saved"), str("Save"))}, "textStyle": ${ref("title")}, "tapTarget": $toggle}}"""
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""",
            """
             "entitlements_url": "${server.baseUrl()}/entitlements",
             "bookshelf_list": {"base_url": "${server.baseUrl()}/lists", "list_ids": {"saved-articles": "saved-list"}},
            """.trimEnd(),
            layouts(title, save),
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).containsAll(listOf("Harbour opens for the summer", "Save")) }
            // the article is put to the reader's list with the reader's token, and the item shows it saved
            // (while the list is laid out again or the saved list is being fetched, a tap may not reach it: tap again)
            val put = { server.received().any { it.method == "PUT" && it.path == "/lists/saved-list/a1" } }
            for (attempt in 1..3) {
                if (put()) break
                tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Save" })
                runCatching { waitOnMainLooper(10_000, put) }
            }
            waitOnMainLooper(30_000, put)
            assertEquals("Bearer $token", server.received("/lists/saved-list/a1").single().headers["authorization"])
            waitOnMainLooper(30_000) { AppStart.texts(screen).contains("Saved") }
            assertFalse(AppStart.texts(screen).contains("Save"))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newsoffline"])
    fun newsDownloadedInTheSettingsOpensWithTheArticleGoneFromTheServer() {
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""",
            """
             "news_cache_config": {"manual_enabled": true, "manual_explanation": "Read the news offline."},
            """.trimEnd(),
        )
        server.put(
            "/articles/a1", "application/json",
            """{"publisher_id": "a1", "title": "Harbour opens for the summer",
                "content_html_document": "<html><body><h1>Harbour opens for the summer</h1><p>Boats are back.</p></body></html>"}""",
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        fun click(text: String) {
            var view: View = AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == text && it.isShown }
            while (!view.performClick()) view = view.parent as View
        }
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Harbour opens for the summer") }

            // the settings' offline reading downloads the section's articles into the news cache
            click("Settings")
            val download = Provider.static.localeContext.getString(R.string.ui_news_download_start_download)
            // the pager scrolls to the page as frames are drawn
            val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
            waitOnMainLooper(30_000) { screen.draw(frame); AppStart.texts(screen).contains(download) }
            click(download)
            waitOnMainLooper(60_000) { server.received("/articles/a1").isNotEmpty() && AppStart.texts(screen).contains(download) }

            // with the article gone from the server, it opens from the cache
            server.remove("/articles/a1")
            click("News")
            val legalNotices = library.getString(R.string.ui_legal_notices)
            waitOnMainLooper(30_000) { screen.draw(frame); AppStart.texts(screen).none { it.endsWith(legalNotices) } }
            tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Harbour opens for the summer" })
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.url?.startsWith("http://") == true } }
            val url = AppStart.views(screen).filterIsInstance<WebView>().first { it.url?.startsWith("http://") == true }.url!!
            assertEquals("<h1>Harbour opens for the summer</h1>", Regex("<h1>.*</h1>").find(URL(url).readText())?.value)
            assertEquals(1, server.received("/articles/a1").size)
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.localnews"])
    fun theLocalNewsTabShowsTheMergedFeedsTheReaderChose() {
        server.put("/sections/north.json", "application/json", """{"articles": [{"publisher_id": "n1", "title": "Ferry to the north islands", "layout": "big", "date": "2024-05-01T08:00:00Z"}]}""")
        server.put("/sections/south.json", "application/json", """{"articles": [{"publisher_id": "s1", "title": "Market square in the south", "layout": "big", "date": "2024-05-02T08:00:00Z"}]}""")
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""",
            """
             "tab_groups": [{"name": "Front", "icon": "front.png", "tabs": ["news"]},
                            {"name": "Local", "icon": "local.png", "feed_selection_editor_html_asset": "editor.html",
                             "feed_merge_function_asset": "merge.js"}],
            """.trimEnd(),
            tabs = """
                {"name": "north", "news_feed_config": {"url": "${server.baseUrl()}/sections/north.json"}},
                {"name": "south", "news_feed_config": {"url": "${server.baseUrl()}/sections/south.json"}},
            """.trimEnd(),
            assets = mapOf(
                "editor.html" to "<html><body><h1>Choose your local news</h1></body></html>",
                "merge.js" to """
                    function merge(feeds) {
                        var all = [];
                        feeds.forEach(function (articles) { all = all.concat(articles); });
                        return all.sort(function (a, b) { return b.date.localeCompare(a.date); });
                    }
                """.trimIndent(),
            ),
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Local") }
            var tab: View = AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Local" && it.isShown }
            while (!tab.isClickable) tab = tab.parent as View
            tab.performClick()

            // with no feeds chosen, the tab shows the feed selection page; the page saves the reader's choice and closes
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.isShown && shadowOf(it).lastLoadDataWithBaseURL != null } }
            val editor = AppStart.views(screen).filterIsInstance<WebView>().first { it.isShown && shadowOf(it).lastLoadDataWithBaseURL != null }
            assertTrue(shadowOf(editor).lastLoadDataWithBaseURL.data.contains("Choose your local news"))
            val page = shadowOf(editor).getJavascriptInterface("RichieAndroidPaywallJSI") as LocalNewsEditorJavascriptInterface
            page.postMessage("""{"name": "set_local_news_ids", "payload": ["north", "south"]}""")
            page.postMessage("""{"name": "close"}""")

            // the chosen feeds, merged by the asset pack's merge function
            waitOnMainLooper(60_000) { AppStart.texts(screen).containsAll(listOf("Market square in the south", "Ferry to the north islands")) }
            val shown = AppStart.texts(screen)
            assertTrue(shown.indexOf("Market square in the south") < shown.indexOf("Ferry to the north islands"))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }
}

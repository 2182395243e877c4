/*
 * Drives the standalone library app against one StandInServer that the companion starts before the
 * class and stops after it. Each test calls serveApp to publish the asset pack manifest, layouts,
 * section feed, analytics token and app config, puts the article, search, list or image responses
 * it needs, then launches the library activity through AppStart.library(). From there it polls the
 * view tree with waitOnMainLooper until the expected texts or views appear. The tap, swipe and
 * openArticle helpers send touches through the window, and png builds test images. Every finally
 * block prints the shown texts and the received requests.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.ComponentName
import android.content.Intent
import android.app.PendingIntent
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
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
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
 * feeds that the reader chose on its feed selection page; an article's photo opens its gallery; a video in the
 * section plays or, where it can't, shows its fallback image; the article's share button hands its link to the share
 * sheet; the paywall meter counts the metered articles opened and shows the paywall past its limit.
 */
@RunWith(RobolectricTestRunner::class)
class NewsTabTest {
    companion object {
        /**
         * Shared by every test in the class; serveApp and each test put their responses on it
         * before launching the app.
         */
        private val server = StandInServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once before any test of the class, so every test uses this same server and its
            // base URL.
            AppStart.serve(server)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Runs once after the last test of the class.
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
        // The layouts join the extra assets under the name that news_layouts_asset points at; each
        // file is put on the server and described by its byte count and SHA-256, so its manifest
        // entry matches what is served.
        val files = (assets + ("news3000.json" to layouts)).map { (file, text) ->
            server.put("/assets/$file", "application/octet-stream", text)
            // Hex digest with two lowercase digits per byte: a byte of -1 formats as "ff", so the
            // string is always 64 characters.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
            """{"file": "$file", "bytes": ${text.toByteArray().size}, "sha256": "$sha256", "encryption": null}"""
        }
        server.put("/assets/manifest.json", "application/json", """{"files": [${files.joinToString()}]}""")
        server.put("/sections/front.json", "application/json", feed)
        // The analytics token response is read from a file path relative to the working directory,
        // so the tests must run from the directory that holds start/.
        server.put("/analytics-upload/v1/new-token", "application/json", java.io.File("start/analytics-upload/v1/new-token").readText())
        // more is spliced in after the news object and tabs between the News and settings tabs, so
        // callers end each with a comma to keep the JSON valid.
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
        // Window coordinates of the view's centre: a 200 x 80 view at (40, 300) is tapped at (140,
        // 340).
        val place = IntArray(2).also { view.getLocationInWindow(it) }
        val x = place[0] + view.width / 2f
        val y = place[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        // The down and up go to the root view at one point, 50 ms apart, so the touch reaches
        // whichever view lies under that point.
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A finger's swipe over [view] from [from] to [to], as fractions of its width and height. */
    private fun swipe(view: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        // Point of step 0 to 8 along the straight line: from 0.9 to 0.1 of a 1000-pixel width,
        // step 4 is at x = 500.
        fun at(step: Int) = (from.first + (to.first - from.first) * step / 8) * view.width to (from.second + (to.second - from.second) * step / 8) * view.height
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at(0).first, at(0).second, 0))
        // Eight moves 10 ms apart, then the up at 90 ms, all sharing the down's start time.
        for (step in 1..8) view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10L, MotionEvent.ACTION_MOVE, at(step).first, at(step).second, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 90, MotionEvent.ACTION_UP, at(8).first, at(8).second, 0))
    }

    /** Taps the article titled [title] in the section and waits for its page: the web view of the local article server. */
    private fun openArticle(screen: View, title: String): WebView {
        tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == title })
        waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.url?.startsWith("http://") == true } }
        return AppStart.views(screen).filterIsInstance<WebView>().first { it.url?.startsWith("http://") == true }
    }

    /** A PNG image of [width] x [height] pixels, all of the colour [rgb]. */
    private fun png(width: Int, height: Int, rgb: Int): ByteArray = java.io.ByteArrayOutputStream().also {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, IntArray(width * height) { rgb }, 0, width)
        javax.imageio.ImageIO.write(image, "png", it)
    }.toByteArray()

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.news"])
    fun theNewsTabShowsItsSectionAndOpensAnArticle() {
        // Two articles in the front section; each is fetched from the articles base URL by its
        // publisher_id when opened.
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
        server.put(
            "/articles/a2", "application/json",
            """{"publisher_id": "a2", "title": "Council meets on Monday",
                "content_html_document": "<html><body><h1>Council meets on Monday</h1><p>The budget is on the table.</p></body></html>"}""",
        )

        val library = AppStart.library()
        // Every view search below starts from the activity window's decor view.
        val screen = library.window.decorView
        try {
            // Up to 60 s for config, asset pack and feed to load and both titles to be laid out.
            waitOnMainLooper(60_000) {
                AppStart.texts(screen).containsAll(listOf("Harbour opens for the summer", "Council meets on Monday"))
            }

            // pulling the section down fetches its feed again, with the article the newsroom has added since
            server.put(
                "/sections/front.json", "application/json",
                """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"},
                    {"publisher_id": "a2", "title": "Council meets on Monday", "layout": "big"},
                    {"publisher_id": "a3", "title": "Ferry runs late tonight", "layout": "big"}]}""",
            )
            // The feed was replaced just above, so the refresh must bring the third title; the
            // refresh container is found by its id.
            val refresh = AppStart.views(screen).single { it.id == R.id.m_news_list_refresh_container } as androidx.swiperefreshlayout.widget.SwipeRefreshLayout
            // Pulls from 10% to 90% of the container's height, top to bottom.
            swipe(refresh, 0.5f to 0.1f, 0.5f to 0.9f)
            // the spinner's animation asks for the refresh when it ends; the host draws no frames, so the test draws
            // them, at the clock's time
            val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
            // Reflection into View's private attach info: setting its drawing time to the current
            // uptime before each draw of the offscreen frame lets animations see the clock move
            // on.
            val attachInfo = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(screen)
            val drawingTime = attachInfo.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }
            waitOnMainLooper(30_000) {
                drawingTime.setLong(attachInfo, SystemClock.uptimeMillis())
                screen.draw(frame)
                // Done only when the new title is shown and the spinner has stopped, so the
                // refresh has fully finished.
                AppStart.texts(screen).contains("Ferry runs late tonight") && !refresh.isRefreshing
            }

            // a tap on the first title opens the article: its page is a web view of the local article server
            tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Harbour opens for the summer" })
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.url?.startsWith("http://") == true } }
            // The same web view the wait found; its URL is the local article server's page for a1.
            val page = AppStart.views(screen).filterIsInstance<WebView>().first { it.url?.startsWith("http://") == true }
            val url = page.url!!
            // The test fetches the page URL itself and compares its first h1 with the article's
            // HTML.
            assertEquals("<h1>Harbour opens for the summer</h1>", Regex("<h1>.*</h1>").find(URL(url).readText())?.value)

            // a swipe to the left shows the next article of the section
            val pager = generateSequence(page.parent) { it.parent }.filterIsInstance<androidx.viewpager.widget.ViewPager>().first()
            // The article pager is the nearest ViewPager above the web view; the swipe runs right
            // to left across its middle.
            swipe(pager, 0.9f to 0.5f, 0.1f to 0.5f)
            // Frames are drawn until the pager settles on item 1, the second article, before its
            // page is checked.
            waitOnMainLooper(30_000) { screen.draw(frame); pager.currentItem == 1 }
            waitOnMainLooper(30_000) {
                screen.draw(frame)
                AppStart.views(pager).any { it is WebView && it.url?.startsWith("http://") == true && URL(it.url).readText().contains("<h1>Council meets on Monday</h1>") }
            }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(library.window.decorView).joinToString("\n  "))
            println("requests: " + server.received().map { it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newssearch"])
    fun theSearchTabShowsTheArticlesFoundOrSaysNoneWereFound() {
        // The config adds tab groups: Front holds the news tab, and the Search group's
        // search_base_url takes the query in place of {{query}}, as the puts below show.
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""",
            """
             "tab_groups": [{"name": "Front", "icon": "front.png", "tabs": ["news"]},
                            {"name": "Search", "icon": "search.png", "search_base_url": "${server.baseUrl()}/search?q={{query}}"}],
            """.trimEnd(),
        )
        // One canned answer per query; zeppelin finds nothing.
        server.put("/search?q=ferry", "application/json", """{"articles": [{"publisher_id": "s1", "title": "Ferry timetable for the summer", "layout": "big"}]}""")
        server.put("/search?q=zeppelin", "application/json", """{"articles": []}""")
        server.put("/search?q=ferries", "application/json", """{"articles": [{"publisher_id": "s2", "title": "Ferries run late", "layout": "big"}]}""")
        server.put("/search?q=harbour", "application/json", """{"articles": [{"publisher_id": "s3", "title": "Harbour master retires", "layout": "big"}]}""")

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Search") }
            // Only a shown "Search" label counts, since other views may carry the same text while
            // hidden.
            var tab: View = AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Search" && it.isShown }
            // The label may not take clicks itself, so the walk goes up to the first clickable
            // ancestor.
            while (!tab.isClickable) tab = tab.parent as View
            tab.performClick()
            // The search page is open once a shown SearchView is present.
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is SearchView && it.isShown } }
            val search = AppStart.views(screen).filterIsInstance<SearchView>().first { it.isShown }

            // Submits the query, which must request /search with q set to it.
            search.setQuery("ferry", true)
            waitOnMainLooper(30_000) { AppStart.texts(screen).contains("Ferry timetable for the summer") }

            search.setQuery("zeppelin", true)
            // An empty result shows as a toast with the app's empty-result string, and the earlier
            // hit is gone from the list.
            waitOnMainLooper(30_000) { ShadowToast.getTextOfLatestToast() == Provider.static.localeContext.getString(R.string.ui_news_search_empty_result) }
            assertFalse(AppStart.texts(screen).contains("Ferry timetable for the summer"))

            // a search made while the one before it still loads shows its own result, not the late one
            server.onReceived("/search") { if (server.received("/search").last().query == "q=ferries") Thread.sleep(3_000) }
            // The handler above holds the server for 3 s whenever the latest search received is
            // for ferries, so that answer arrives after the harbour one.
            search.setQuery("ferries", true)
            search.setQuery("harbour", true)
            waitOnMainLooper(30_000) { AppStart.texts(screen).contains("Harbour master retires") }
            // Waits 5 s past the harbour result, longer than the delay, then checks the late
            // ferries answer did not replace it.
            val lateAnswerDone = System.currentTimeMillis() + 5_000
            waitOnMainLooper(30_000) { System.currentTimeMillis() > lateAnswerDone }
            assertTrue(AppStart.texts(screen).contains("Harbour master retires"))
            assertFalse(AppStart.texts(screen).contains("Ferries run late"))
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
        // Three base64url segments without padding: a header, a payload naming the reader with no
        // entitlements, and a fixed last segment.
        val token = encoder.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." +
            encoder.encodeToString("""{"sub":"reader-1","entitlements":[]}""".toByteArray()) + ".c2ln"
        // Stored under the profile's preference key and also returned by the entitlements
        // endpoint, so the app starts signed in as this reader.
        AndroidVersionUtils.legacyPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("fi.selbenix.maggio.library.UserProfile.DISTFREE_TOKEN", token).commit()
        server.put("/entitlements", "application/json", """{"token": "$token"}""")
        // The list starts empty; once the PUT of a1 arrives, the handler below makes the list
        // endpoint return a1, so a later fetch sees it saved.
        server.put("/lists", "application/json", """{"data": {"saved-list": []}}""")
        server.put("/lists/saved-list/a1", "application/json", "{}")
        // once the article is put there, the reader's list holds it
        server.onReceived("/lists/saved-list/a1") { server.put("/lists", "application/json", """{"data": {"saved-list": [{"id": "a1"}]}}""") }

        // each article: its title, and a "Save" that toggles it in the saved articles ("Saved" when it is there)
        val publisherId = ref("self.article.publisherID")
        // A reference atom calling self.savedArticles.<function>(publisherID) in the N3K spec
        // format.
        fun savedArticles(function: String) =
            """{"atom": {"ref": {"name": "self", "specifier": {"name": ["savedArticles", false, {"name": ["$function", false, {"call": [[$publisherId], false]}]}]}}}}"""
        val toggle = savedArticles("toggle")
        val contains = savedArticles("contains")
        // Shows "Saved" while contains is true and "Save" otherwise; a tap runs toggle.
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
            // Up to three taps, each followed by a wait of up to 10 s whose failure runCatching
            // swallows; the loop stops as soon as a PUT was seen.
            for (attempt in 1..3) {
                if (put()) break
                tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == "Save" })
                runCatching { waitOnMainLooper(10_000, put) }
            }
            // A last wait that does fail the test if no tap reached the server.
            waitOnMainLooper(30_000, put)
            // Exactly one PUT of a1 was received, carrying the stored token as a Bearer
            // credential.
            assertEquals("Bearer $token", server.received("/lists/saved-list/a1").single().headers["authorization"])
            waitOnMainLooper(30_000) { AppStart.texts(screen).contains("Saved") }
            // contains compares whole strings, so "Saved" does not count as "Save"; the item no
            // longer offers to save.
            assertFalse(AppStart.texts(screen).contains("Save"))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newsoffline"])
    fun newsDownloadedInTheSettingsOpensWithTheArticleGoneFromTheServer() {
        // The config's news cache section turns on manual downloading, which the settings tab
        // offers.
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
        // performClick returns false for a view with no click listener, so the search climbs
        // parents until one handles the click.
        fun click(text: String) {
            var view: View = AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == text && it.isShown }
            while (!view.performClick()) view = view.parent as View
        }
        try {
            // Waits until the section has loaded before going to the settings.
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Harbour opens for the summer") }

            // the settings' offline reading downloads the section's articles into the news cache
            click("Settings")
            // The download button is found by the localized string the app shows.
            val download = Provider.static.localeContext.getString(R.string.ui_news_download_start_download)
            // the pager scrolls to the page as frames are drawn
            val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
            // Each poll draws a frame, so the pager can reach the settings page and show the
            // download label.
            waitOnMainLooper(30_000) { screen.draw(frame); AppStart.texts(screen).contains(download) }
            click(download)
            // Waits until the article was fetched and the download label is shown.
            waitOnMainLooper(60_000) { server.received("/articles/a1").isNotEmpty() && AppStart.texts(screen).contains(download) }

            // with the article gone from the server, it opens from the cache
            server.remove("/articles/a1")
            // With a1 no longer served, opening it can only succeed from the news cache.
            click("News")
            val legalNotices = library.getString(R.string.ui_legal_notices)
            // Frames are drawn until no text ends with the legal notices label, so the settings
            // page is off screen.
            waitOnMainLooper(30_000) { screen.draw(frame); AppStart.texts(screen).none { it.endsWith(legalNotices) } }
            tap(screen, AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Harbour opens for the summer" })
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.url?.startsWith("http://") == true } }
            val url = AppStart.views(screen).filterIsInstance<WebView>().first { it.url?.startsWith("http://") == true }.url!!
            assertEquals("<h1>Harbour opens for the summer</h1>", Regex("<h1>.*</h1>").find(URL(url).readText())?.value)
            // The only fetch of a1 was the download's; opening it made no request.
            assertEquals(1, server.received("/articles/a1").size)
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.localnews"])
    fun theLocalNewsTabShowsTheMergedFeedsTheReaderChose() {
        // Two feeds with one dated article each; the later date string sorts first after the
        // merge.
        server.put("/sections/north.json", "application/json", """{"articles": [{"publisher_id": "n1", "title": "Ferry to the north islands", "layout": "big", "date": "2024-05-01T08:00:00Z"}]}""")
        server.put("/sections/south.json", "application/json", """{"articles": [{"publisher_id": "s1", "title": "Market square in the south", "layout": "big", "date": "2024-05-02T08:00:00Z"}]}""")
        // The Local group names an editor page and a merge function from the asset pack; tabs adds
        // the north and south feeds by name.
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
            // Same clickable-ancestor walk as for the Search tab.
            var tab: View = AppStart.views(screen).filterIsInstance<TextView>().first { it.text.toString() == "Local" && it.isShown }
            while (!tab.isClickable) tab = tab.parent as View
            tab.performClick()

            // with no feeds chosen, the tab shows the feed selection page; the page saves the reader's choice and closes
            waitOnMainLooper(30_000) { AppStart.views(screen).any { it is WebView && it.isShown && shadowOf(it).lastLoadDataWithBaseURL != null } }
            // The editor is the shown WebView that was loaded with data rather than a URL; its
            // HTML is checked for the heading.
            val editor = AppStart.views(screen).filterIsInstance<WebView>().first { it.isShown && shadowOf(it).lastLoadDataWithBaseURL != null }
            assertTrue(shadowOf(editor).lastLoadDataWithBaseURL.data.contains("Choose your local news"))
            // The app registers the editor's JavaScript interface under this name; the test calls
            // it directly, as the page would.
            val page = shadowOf(editor).getJavascriptInterface("RichieAndroidPaywallJSI") as LocalNewsEditorJavascriptInterface
            // Saves north and south as the reader's chosen feed ids, then closes the editor.
            page.postMessage("""{"name": "set_local_news_ids", "payload": ["north", "south"]}""")
            page.postMessage("""{"name": "close"}""")

            // the chosen feeds, merged by the asset pack's merge function (the pager scrolls to the tab as frames are drawn)
            val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
            waitOnMainLooper(60_000) { screen.draw(frame); AppStart.texts(screen).containsAll(listOf("Market square in the south", "Ferry to the north islands")) }
            val shown = AppStart.texts(screen)
            // merge.js sorts by date string descending, so the south article comes before the
            // north one in the shown texts.
            assertTrue(shown.indexOf("Market square in the south") < shown.indexOf("Ferry to the north islands"))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newsgallery"])
    fun aPhotoInAnArticleOpensItsGalleryThatSwipesToTheNextPhoto() {
        serveApp("""{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""")
        // Two photos of different sizes and colours, each counted by path on the server.
        server.put("/photos/boats.png", "image/png", png(40, 30, 0x3F7FBF))
        server.put("/photos/pier.png", "image/png", png(30, 40, 0xD9822B))
        // Each photo has a remote URL, a caption and the local name that the article HTML links
        // to.
        fun photo(name: String, caption: String) =
            """{"remote_url": "${server.baseUrl()}/photos/$name.png", "caption": "$caption", "local_name": "$name.jpg",
                "required_by_html": true, "scale_to_device_dimensions": false}"""
        server.put(
            "/articles/a1", "application/json",
            """{"id": "0b6c3f4e-2a51-4c47-9d0e-5a8f2f1c7e21", "publisher_id": "a1", "title": "Harbour opens for the summer",
                "photos": [[${photo("boats", "Boats in the harbour")}, ${photo("pier", "The new pier")}]],
                "content_html_document": "<html><body><a href='boats.jpg'><img src='boats.jpg'></a></body></html>"}""",
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Harbour opens for the summer") }
            // Opens the article from the section and keeps its web view for the link tap.
            val page = openArticle(screen, "Harbour opens for the summer")

            // the reader taps the photo's link in the page (again while the app has no article data yet for it): the
            // gallery opens at it, its image from the server
            waitOnMainLooper(30_000) {
                // Until the gallery pager exists, the link tap is repeated through the page's
                // WebViewClient, with the link resolved against the page URL.
                if (AppStart.views(screen).none { it.id == R.id.m_photo_gallery_view_pager }) {
                    shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, page.url + "boats.jpg")
                }
                // The counter "1/2" and the first caption show that the gallery opened at the
                // tapped photo.
                AppStart.texts(screen).containsAll(listOf("1/2", "Boats in the harbour"))
            }
            // The gallery pager is the only ViewPager carrying the gallery id.
            val pager = AppStart.views(screen).filterIsInstance<androidx.viewpager.widget.ViewPager>().single { it.id == R.id.m_photo_gallery_view_pager }
            // A gallery page counts as shown once it holds the caption and a zoom image view with
            // a loaded drawable.
            fun photoShown(caption: String) = AppStart.views(pager).any { page ->
                page is ViewGroup && AppStart.texts(page).contains(caption) &&
                    AppStart.views(page).any { it is fi.selbenix.maggio.library.news.photogallery.ZoomImageView && it.drawable != null }
            }
            waitOnMainLooper(30_000) { photoShown("Boats in the harbour") }

            // a swipe to the left shows the next photo
            swipe(pager, 0.9f to 0.5f, 0.1f to 0.5f)
            val frame = Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))
            // The counter moves to "2/2", and the pier page needs its caption and a loaded image.
            waitOnMainLooper(30_000) { screen.draw(frame); AppStart.texts(screen).contains("2/2") && photoShown("The new pier") }
            assertEquals(1, pager.currentItem)
            // Swiping loaded the pier photo from the server exactly once.
            assertEquals(1, server.received("/photos/pier.png").size)
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newsvideo"])
    fun aVideoInTheSectionIsLoadedAndShowsItsFallbackImageWhenItCannotPlay() {
        // A video element sourcing the article's videoURL, 90 high, with one fallback image from
        // the server.
        val video = """{"video": {"source": ${ref("self.article.videoURL")}, "height": ${num(90)},
            "fallbackImages": [{"fallbackImage": {"source": ${str("${server.baseUrl()}/photos/harbour.png")}}}]}}"""
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big",
                "video_url": "${server.baseUrl()}/videos/harbour.mp4"}]}""",
            layouts = layouts(title, video),
        )
        // no video the player can decode: the host has no video decoders
        server.put("/videos/harbour.mp4", "video/mp4", "no video".toByteArray())
        server.put("/photos/harbour.png", "image/png", png(160, 90, 0x2E8B57))

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            // Waits for a shown video view, then for the player to ask the server for the video
            // bytes.
            waitOnMainLooper(60_000) { AppStart.views(screen).any { it is NewsVideoView && it.isShown } }
            // The section lays out exactly one video view, for its one article.
            val player = AppStart.views(screen).filterIsInstance<NewsVideoView>().single()
            waitOnMainLooper(30_000) { server.received("/videos/harbour.mp4").isNotEmpty() }

            // the player's error shows the fallback image in its place
            val fallback = player.getChildAt(1) as android.widget.ImageView
            // Child 1 of the video view is taken as the fallback image view and child 0 as the
            // player, which must end up hidden.
            waitOnMainLooper(30_000) { fallback.isShown && fallback.drawable != null }
            assertFalse(player.getChildAt(0).isShown)
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newsshare"])
    fun theArticlesShareButtonHandsItsTitleAndLinkToTheShareSheet() {
        serveApp("""{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"}]}""")
        // share_link_url is the link that the share text must carry.
        server.put(
            "/articles/a1", "application/json",
            """{"id": "0b6c3f4e-2a51-4c47-9d0e-5a8f2f1c7e21", "publisher_id": "a1", "title": "Harbour opens for the summer",
                "share_link_url": "https://daily.example/harbour", "content_html_document": "<html><body><p>Boats are back.</p></body></html>"}""",
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Harbour opens for the summer") }
            openArticle(screen, "Harbour opens for the summer")
            val share = AppStart.views(screen).single { it.id == R.id.m_articles_top_scroll_bar_share_article_button }
            waitOnMainLooper(30_000) { share.isShown }
            // Clicking share starts the chooser through the activity, which Robolectric records
            // instead of showing.
            share.performClick()

            // the share sheet, with the article's title and link
            // (the app asked for its permissions at the start)
            var started: Intent? = null
            waitOnMainLooper(30_000) {
                // Drains the activities started so far until one is a chooser, keeping a chooser
                // once found across polls.
                started = started ?: generateSequence { shadowOf(library).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                started != null
            }
            val chooser = started!!
            // The chooser wraps the send intent, whose subject is the title and whose text is the
            // title, a blank line and the link.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("Harbour opens for the summer", send.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("Harbour opens for the summer\n\nhttps://daily.example/harbour", send.getStringExtra(Intent.EXTRA_TEXT))

            // the app that the reader chooses comes back to the share receiver, for the article's share event
            assertEquals("a1", ArticleShareIntentReceiver.currentArticle?.publisherId)
            // (the share sheet sends it through the pending intent that the app handed it)
            val chosen = PendingIntent.getBroadcast(library, 0, Intent(library, ArticleShareIntentReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            // FLAG_NO_CREATE returns only a broadcast the app already created for the receiver,
            // else null, which fails the test; sending it with the chosen app's component, as the
            // share sheet would, must make the receiver clear currentArticle.
            chosen.send(library, 0, Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "com.example.mail.Compose")))
            waitOnMainLooper(30_000) { ArticleShareIntentReceiver.currentArticle == null }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.newspaywall"])
    fun thePaywallMeterCountsTheMeteredArticlesOpenedAndShowsThePaywallPastItsLimit() {
        // One free metered article per calendar month, consumed when an article appears; the
        // paywall page is served as an asset.
        serveApp(
            """{"articles": [{"publisher_id": "a1", "title": "Harbour opens for the summer", "layout": "big"},
                             {"publisher_id": "a2", "title": "Council meets on Monday", "layout": "big"}]}""",
            """
             "entitlements_url": "${server.baseUrl()}/entitlements",
             "paywall": {"display_config": {"no_news_access_paywall": {"title": "No access", "text": "Subscribe to read."}},
                         "meter": {"free_articles_for_period": 1, "calendar_period": "month",
                                   "auto_consume_metered_access_on_article_appear": true,
                                   "display_config": {"meter_free_articles_text": {"other": "%d free articles left", "one": "%d free article left"},
                                                      "meter_get_access_text": "Get access"}}},
            """.trimEnd(),
            assets = mapOf("paywall.html" to "<html><body><h1>Subscribe to read on</h1></body></html>"),
        )
        // Both articles need the premium entitlement and are metered, so without it each open goes
        // through the meter.
        for ((id, uuid) in listOf("a1" to "0b6c3f4e-2a51-4c47-9d0e-5a8f2f1c7e21", "a2" to "5d0e8a7c-91b3-4f2e-8c6d-3e7a9b1f4c52")) {
            server.put(
                "/articles/$id", "application/json",
                """{"id": "$uuid", "publisher_id": "$id", "title": "Article $id", "access_entitlements": ["premium"], "metered": true,
                    "content_html_document": "<html><body><p>Article $id</p></body></html>"}""",
            )
        }

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).contains("Council meets on Monday") }

            // the first metered article opens on the meter, which counts it: no free article is left
            openArticle(screen, "Harbour opens for the summer")
            // With the one free article consumed, the "other" plural form gives "0 free articles
            // left".
            waitOnMainLooper(30_000) { AppStart.texts(screen).contains("0 free articles left") }
            // The meter keeps the consumed articles in shared preferences, and a1 is among them.
            assertTrue(library.getSharedPreferences("news_paywall_meter", 0).getString("RichieNewsPaywall", "")!!.contains("a1"))

            // past the limit, the next metered article shows the paywall
            AppStart.views(screen).single { it.id == R.id.m_articles_top_scroll_bar_back_button }.performClick()
            waitOnMainLooper(30_000) { AppStart.views(screen).none { it is WebView && it.url?.startsWith("http://") == true } }
            openArticle(screen, "Council meets on Monday")
            waitOnMainLooper(30_000) {
                // The paywall is a shown WebView loaded with the paywall asset's HTML.
                AppStart.views(screen).any { it is WebView && it.isShown && shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("Subscribe to read on") == true }
            }
            // Shown the paywall, a2 was not counted by the meter.
            assertFalse(library.getSharedPreferences("news_paywall_meter", 0).getString("RichieNewsPaywall", "")!!.contains("a2"))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
            println("requests: " + server.received().map { it.method + " " + it.path })
        }
    }
}

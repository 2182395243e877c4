/*
 * Runs the library's editions tabs and readers from start to end. The class-wide StandInServer
 * serves the start folder. Each test builds an EditionsTestBackend with its editions, points
 * TEST_RUNNER_SERVER_URL at the class server, and serves an app config that names the backend's
 * catalog, metadata and bookmark URLs and the test's tabs. Each test calls backend before starting
 * the library. It then waits on views or texts, taps covers, tabs and buttons, takes the reader
 * intent the app starts, and builds the reader activity from it. It checks the result through page
 * colours, Compose semantics texts, the backend's received requests or files under the app's data
 * directory.
 */
package fi.selbenix.maggio.library.ui.editions

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.EditionsTestBackend
import fi.selbenix.editions.EditionsTestBackend.TestEdition
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.EditionsReaderActivity
import fi.selbenix.maggio.reader.crosswords.PuzzleView
import fi.selbenix.maggio.reader.view.PageView
import fi.selbenix.maggio.R as FR
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The editions tabs of LibraryActivity, started from the launcher against the stand-in server serving `start`
 * (the asset pack, the analytics token) and an app config with the editions keys and tabs; the catalog and the
 * editions' files are served by EditionsTestBackend.
 */
@RunWith(RobolectricTestRunner::class)
class EditionsTabsTest {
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

    /**
     * Holds the latest backend so stopBackend can stop its server; it stays null when a test made
     * none.
     */
    private var backend: EditionsTestBackend? = null
    /**
     * The last config text served, which the reader test edits and serves again.
     */
    private var appConfig = ""

    // only the backend's server: the sandbox goes with the test, and TEST_RUNNER_SERVER_URL stays for the next start
    @After
    fun stopBackend() {
        backend?.server?.stop()
    }

    /**
     * tabs is a JSON array that goes in as tabs_configuration. config is raw JSON members, which
     * must end in a comma because more members follow. bookmarks adds maggio_bookmarks at the
     * backend's /bookmarks. The editions are served before the config that points at them.
     */
    private fun backend(tabs: String, vararg editions: TestEdition, bookmarks: Boolean = false, config: String = ""): EditionsTestBackend {
        val backend = EditionsTestBackend(RuntimeEnvironment.getApplication()).also { backend = it }
        // the backend's server holds the catalog and the editions; the app and the SDK read their config from ours
        System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl() + "/")
        backend.serve(*editions)
        // With both optional fragments empty the object still parses. With config =
        // "\"enable_editions_reader\": true," that member lands just before the bookmarks and tabs
        // keys.
        appConfig = """{"richie_app_id": "fi.example.daily", "asset_pack_manifest_url": "${server.baseUrl()}/assets/manifest.json",
               "enable_editions_sdk": true, "editions_issue_metadata_url": "${backend.baseUrl}/downloadinfo",
               "editions_issue_list_url_template": "${backend.baseUrl}/catalog/{{org}}.json", "editions_orgs": ["org"], $config
               ${if (bookmarks) """"maggio_bookmarks": {"url": "${backend.baseUrl}/bookmarks"},""" else ""}
               "tabs_configuration": $tabs}"""
        // This replaces whatever config an earlier test in the class served at the same path.
        server.put("/config/v1", "application/json", appConfig)
        return backend
    }

    /** Taps the cover in [covers] of the latest editions tab: the reader's intent, which the app starts once the edition is downloaded. */
    private fun openFromTheLatestTab(library: LibraryActivity, covers: Int = R.id.main_issues_view): Intent {
        val coversView = library.findViewById<ViewGroup>(covers)
        // The wait needs exactly one child, so the tab under test must show a single cover in that
        // view; the first child is then clicked.
        waitOnMainLooper(60_000) { coversView.childCount == 1 }
        coversView.getChildAt(0).performClick()
        // the intents that the app starts, less the permission request that the library makes at its start
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var reader: Intent? = null
        // `reader ?:` keeps the first match, so later passes consume nothing more. Intents with no
        // component, such as the permission request, are taken off the queue and dropped.
        waitOnMainLooper(60_000) { reader = reader ?: application.nextStartedActivity?.takeIf { it.component != null }; reader != null }
        return reader!!
    }

    /**
     * The numbers of the reader's pages on the screen, by their colour: page n's image in the edition's archive
     * is red n * 40, which the reader's RGB_565 images keep to within 8.
     */
    private fun pagesShown(screen: View) = AppStart.views(screen).filterIsInstance<PageView>()
        .filter { it.isShown && it.getGlobalVisibleRect(Rect()) }
        .map { page -> (page.drawable as? BitmapDrawable)?.bitmap?.let { Color.red(it.getPixel(it.width / 2, it.height / 2)) / 40 } }

    /**
     * The bitmap is sized once, from the view's size when frames is called. Each call of the
     * returned lambda draws the whole view into that same canvas, and the waits below call it on
     * every pass.
     */
    private fun frames(view: View): () -> Unit {
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        return { view.draw(canvas) }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.latesteditions"])
    fun theLatestEditionsTabShowsTheLatestEditionOfEachProduct() {
        // Two daily editions and one weekly edition are served. The latest tab should show only
        // the newest daily (2 May) as its main edition and the weekly among supplements, which is
        // why "Daily 1.5." must be missing.
        backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"], "secondary_product_tags": ["org/weekly"]},
                {"name": "_settings_", "title": "Settings"}]""",
            TestEdition("5a0c4f1e-0000-4000-8000-000000000021", "2024-05-02", "Daily 2.5."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000022", "2024-05-01", "Daily 1.5."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000023", "2024-04-28", "Weekly 17", product = "weekly"),
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { "Daily 2.5." in AppStart.texts(screen) }
            // the supplements are below the main edition
            library.findViewById<NestedScrollView>(R.id.m_latest_issues_scroll_view).apply { scrollTo(0, getChildAt(0).height) }
            waitOnMainLooper(10_000) { AppStart.texts(screen).containsAll(listOf("Supplements", "Weekly 17")) }
            assertFalse("Daily 1.5." in AppStart.texts(screen))
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.producttab"])
    fun theProductTabShowsTheArchiveByMonthAndYear() {
        // Two editions fall in 2024 (May and April) and one in December 2023. The 2024 ones appear
        // under month headers, and the 2023 one stays behind a year header until that header is
        // tapped.
        backend(
            """[{"name": "Daily", "product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            TestEdition("5a0c4f1e-0000-4000-8000-000000000041", "2024-05-02", "Daily 2.5."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000042", "2024-04-30", "Daily 30.4."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000043", "2023-12-24", "Daily 24.12."),
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            waitOnMainLooper(60_000) { AppStart.texts(screen).containsAll(listOf("Daily 2.5.", "May 2024")) }
            // the months and years are below the latest edition (the app's locale writes the month short)
            val recyclerView = library.findViewById<RecyclerView>(R.id.m_recycler_view)
            // A scroll far past the content's length moves the list to its end, where the earlier
            // headers are.
            recyclerView.scrollBy(0, 10_000)
            waitOnMainLooper(10_000) { AppStart.texts(screen).containsAll(listOf("Apr 2024", "Daily 30.4.", "2023")) }
            // an earlier year's editions are loaded when its header is tapped
            assertFalse("Daily 24.12." in AppStart.texts(recyclerView))
            // Only the list's current children are searched, so the 2023 header must be on screen
            // after the scroll.
            val header2023 = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }.first { "2023" in AppStart.texts(it) }
            header2023.performClick()
            // The loaded editions are added below the header, so each pass scrolls to the end
            // again before it looks.
            waitOnMainLooper(10_000) { recyclerView.scrollBy(0, 10_000); "Daily 24.12." in AppStart.texts(recyclerView) }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.springboard"])
    fun theSpringboardShowsEachProductAndTheEditorialPicksAndOpensAProductsTab() {
        backend(
            """[{"name": "Front", "springboard_config": {"product_tags": ["org/daily", "org/weekly"], "issue_title": "product",
                   "editorial_products_config": {"title": "Editors' picks", "title_color": "#202020", "editorial_products": ["org/picks"]}}},
                {"name": "Daily papers", "product_tags": ["org/daily"]}, {"name": "Weekly papers", "product_tags": ["org/weekly"]},
                {"name": "_settings_", "title": "Settings"}]""",
            TestEdition("5a0c4f1e-0000-4000-8000-000000000051", "2024-05-02", "Daily 2.5."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000052", "2024-04-28", "Weekly 17", product = "weekly"),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000053", "2024-04-30", "Summer reads", product = "picks"),
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        try {
            val springboard = library.findViewById<RecyclerView>(R.id.recycler_view)
            // This is an exact, ordered list, so no other text may be on the springboard rows at
            // this point: just the two products, then the editorial row's title.
            waitOnMainLooper(60_000) { AppStart.texts(springboard) == listOf("Daily", "Weekly", "Editors' picks") }
            // The picks' edition shows only after a scroll to the end. Scrolling back lets the
            // Weekly row be found among the children for the tap.
            springboard.scrollBy(0, 10_000)
            waitOnMainLooper(10_000) { "Summer reads" in AppStart.texts(springboard) }
            springboard.scrollBy(0, -10_000)
            // a product's cover opens the product's tab
            AppStart.views(springboard).first { "Weekly" in AppStart.texts(it) && it.parent == springboard }
                .findViewById<View>(R.id.m_image).performClick()
            val frame = frames(screen)
            // The tab switch is confirmed once the weekly edition's title shows, and the whole
            // window is drawn on each pass.
            waitOnMainLooper(10_000) { frame(); "Weekly 17" in AppStart.texts(screen) }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.openedition"])
    fun aTappedCoverIsDownloadedAndOpenedInTheReader() {
        val edition = TestEdition("5a0c4f1e-0000-4000-8000-000000000031", "2024-05-02", "Daily 2.5.", pages = 3)
        val backend = backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            edition,
        )

        // The reader intent comes only once the download has finished, as openFromTheLatestTab
        // waits for it.
        val reader = openFromTheLatestTab(AppStart.library())
        assertEquals(IssueReadingActivity::class.java.name, reader.component?.className)
        // Exactly one request for the edition's archive: a single tap downloads it once.
        assertEquals(1, backend.server.received("/editions/${edition.uuid}.tar").size)
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.downloads"])
    fun downloadedEditionsAreListedAndTheSelectedOnesDeleted() {
        backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"], "secondary_product_tags": ["org/weekly"]},
                {"name": "_downloads_", "title": "My downloads"}, {"name": "_settings_", "title": "Settings"}]""",
            TestEdition("5a0c4f1e-0000-4000-8000-000000000061", "2024-05-02", "Daily 2.5.", pages = 1),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000062", "2024-04-28", "Weekly 17", product = "weekly", pages = 1),
        )

        val library = AppStart.library()
        val screen = library.window.decorView
        // each tapped cover is downloaded and then opened in the reader
        openFromTheLatestTab(library)
        openFromTheLatestTab(library, R.id.secondary_issues_view)

        AppStart.views(screen).first { it.isShown && it is TextView && it.text.toString() == "My downloads" }.performClick()
        val frame = frames(screen)
        // The list is looked up again on each call because it only exists after the tab switch;
        // until then the lambda gives null.
        val downloads = { AppStart.views(screen).filterIsInstance<RecyclerView>().firstOrNull { "Downloads" in AppStart.texts(it) } }
        try {
            // The downloads list shows its header, then both editions in this order.
            waitOnMainLooper(10_000) { frame(); downloads()?.let { AppStart.texts(it) } == listOf("Downloads", "Daily 2.5.", "Weekly 17") }
            // The delete-items button comes first, so the tap on a cover's image below selects
            // that edition instead of opening it.
            library.findViewById<View>(R.id.m_toolbar_delete_items_button).performClick()
            AppStart.views(downloads()!!).first { it.parent == downloads() && "Weekly 17" in AppStart.texts(it) }
                .findViewById<View>(R.id.m_image).performClick()
            val delete = library.findViewById<View>(R.id.m_toolbar_delete_items_delete_button)
            // The delete button is enabled only once something is selected.
            waitOnMainLooper(10_000) { delete.isEnabled }
            delete.performClick()
            // Only the weekly edition was selected, so only the daily one remains under the
            // header.
            waitOnMainLooper(10_000) { frame(); AppStart.texts(downloads()!!) == listOf("Downloads", "Daily 2.5.") }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.issuereader"])
    fun theReaderShowsTheEditionsPagesThumbnailsAndTableOfContentsAndBookmarksAPage() {
        val edition = TestEdition("5a0c4f1e-0000-4000-8000-000000000071", "2024-05-02", "Daily 2.5.", pages = 3)
        val backend = backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            edition,
            bookmarks = true,
            config = """"enable_android_appconfig_change_restart": true,""",
        )
        // An empty bookmark list is served before the app starts, for the bookmarks URL set by
        // bookmarks = true.
        backend.server.put("/bookmarks", "application/json", """{"bookmarks": []}""")
        val intent = openFromTheLatestTab(AppStart.library())
        // the reader's bookmarks come with an app instance made once the SDK is set up: here, the config changed on a return to the app
        server.put("/config/v1", "application/json", appConfig.replace("\"tabs_configuration\"", "\"hide_header_on_scroll\": true, \"tabs_configuration\""))
        (RuntimeEnvironment.getApplication() as LibraryApplication).onAppToForeground()
        // The reader is built only after the gateway exists, since its bookmark button posts
        // through it.
        waitOnMainLooper(60_000) { Maggio.getInstance().bookmarksGateway != null }
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()
        val screen = reader.window.decorView
        // (the host's canvas draws no RGB_565 images: no frames)
        waitOnMainLooper(30_000) { pagesShown(screen).firstOrNull() == 1 }
        reader.findViewById<View>(FR.id.show_thumbnail_grid_button).performClick()
        // The thumbnail grid shows all three pages at once, in order.
        waitOnMainLooper(30_000) { pagesShown(screen) == listOf(1, 2, 3) }
        reader.findViewById<View>(FR.id.thumbnail_grid_toc_button).performClick()
        val drawer = reader.findViewById<DrawerLayout>(FR.id.maggioReaderIssueReadingActivityDrawerLayout)
        // computeScroll moves the drawer's open animation on by one step each pass, since no
        // frames are drawn here.
        waitOnMainLooper(10_000) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // each article with the page it starts on
        assertEquals(listOf("Article 1", "1", "Article 2", "2", "Article 3", "3"), AppStart.texts(reader.findViewById(FR.id.maggioReaderIssueTocListView)))

        // the bookmark button of the page selected in the grid posts the page to the bookmarks URL
        AppStart.views(screen).first { it.id == FR.id.bookmarkButton && it.isShown }.performClick()
        waitOnMainLooper(30_000) { backend.server.received("/bookmarks").any { it.method == "POST" } }
        val posted = backend.server.received("/bookmarks").first { it.method == "POST" }.bodyText()
        // The posted body is the assert's message, so a failure prints it. The checks expect
        // compact JSON with no space after each colon.
        assertTrue(posted, "\"issue_uuid\":\"${edition.uuid}\"" in posted && "\"page_number\":1" in posted)
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.bookmarks"])
    fun theBookmarksTabListsThePagesBookmarkedAndOpensOneAtItsPage() {
        val edition = TestEdition("5a0c4f1e-0000-4000-8000-000000000081", "2024-05-02", "Daily 2.5.", pages = 3)
        val backend = backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_bookmarks_", "title": "My bookmarks"},
                {"name": "_settings_", "title": "Settings"}]""",
            edition,
            bookmarks = true,
        )
        // A single bookmark is served, for page 3 of the served edition.
        backend.server.put(
            "/bookmarks", "application/json",
            """{"bookmarks": [{"description": "Daily, page 3", "issue_uuid": "${edition.uuid}", "page_number": 3, "thumbnail_url": null}]}""",
        )
        val library = AppStart.library()
        val screen = library.window.decorView
        waitOnMainLooper(60_000) { "My bookmarks" in AppStart.texts(screen) }
        // The tab is picked by its shown label and tapped directly.
        AppStart.views(screen).first { it.isShown && it is TextView && it.text.toString() == "My bookmarks" }.performClick()
        val frame = frames(screen)
        waitOnMainLooper(10_000) { frame(); AppStart.texts(screen).containsAll(listOf("Bookmarks", "Daily, page 3")) }

        // a tapped bookmark downloads the edition and opens it at the bookmarked page
        val list = AppStart.views(screen).filterIsInstance<RecyclerView>().first { "Daily, page 3" in AppStart.texts(it) }
        (0 until list.childCount).map(list::getChildAt).first { "Daily, page 3" in AppStart.texts(it) }.performClick()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // This waits for the reader intent the same way openFromTheLatestTab does, dropping
        // intents that have no component.
        waitOnMainLooper(60_000) { intent = intent ?: application.nextStartedActivity?.takeIf { it.component != null }; intent != null }
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()
        waitOnMainLooper(30_000) { pagesShown(reader.window.decorView).contains(3) }
        // Page 3 is shown and page 1 is not, so the reader opened at the bookmarked page and not
        // at the edition's start.
        assertFalse(1 in pagesShown(reader.window.decorView))
    }

    /** The nodes of a Compose screen's semantics tree, and their texts (the host draws no Compose frames). */
    private fun composeNodes(activity: Activity): List<SemanticsNode> {
        // This collects the tree depth first, each node before its children.
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        // The unmerged tree keeps each node's own texts and actions, gathered from every
        // ViewRootForTest under the window.
        return AppStart.views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeTexts(activity: Activity) =
        composeNodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.editionsreader"])
    fun theEditionsReaderOpensTheEditionWhenTheConfigAsksForIt() {
        backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            TestEdition("5a0c4f1e-0000-4000-8000-000000000091", "2024-05-02", "Daily 2.5.", pages = 3, contentData = "{}"),
            config = """"enable_editions_reader": true,""",
        )
        val intent = openFromTheLatestTab(AppStart.library())
        assertEquals(EditionsReaderActivity::class.java.name, intent.component?.className)
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, intent).setup().get()
        try {
            // the pages, with the grid button over them
            val gridButton = { composeNodes(reader).firstOrNull { SemanticsActions.OnClick in it.config } }
            waitOnMainLooper(30_000) { gridButton() != null }
            // The click action is invoked directly, since no touch reaches the Compose content
            // here.
            gridButton()!!.config[SemanticsActions.OnClick].action!!()
            // the grid: the edition's title, and its table of contents in the drawer
            waitOnMainLooper(30_000) { composeTexts(reader).containsAll(listOf("Daily 2.5.", "Article 1", "Article 3")) }
        } finally {
            println("EditionsReaderActivity shows:\n  " + composeTexts(reader).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.crosswords"])
    fun aLetterTypedIntoAPagesCrosswordIsShownAndKept() {
        // a word of two boxes across the top of the page
        val crossword = """{"feat": {"crosswords": [{"id": "cw1", "frame": {"x": 0, "y": 0, "width": 200, "height": 100}, "boxes": [
            {"id": "b0", "frame": {"x": 0, "y": 0, "width": 100, "height": 100}, "active": true, "right": 1},
            {"id": "b1", "frame": {"x": 100, "y": 0, "width": 100, "height": 100}, "active": true, "left": 0}]}]}}"""
        val edition = TestEdition("5a0c4f1e-0000-4000-8000-0000000000a1", "2024-05-02", "Daily 2.5.", pages = 1, contentData = crossword)
        backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            edition,
            config = """"enable_editions_reader": true, "editions_enable_crosswords": true,""",
        )
        val reader = Robolectric.buildActivity(EditionsReaderActivity::class.java, openFromTheLatestTab(AppStart.library())).setup().get()
        val screen = reader.window.decorView
        // (the host draws no Compose frames: it lacks bitmaps with a colour space)
        waitOnMainLooper(30_000) { AppStart.views(screen).any { it is PuzzleView && it.width > 0 } }
        val puzzle = AppStart.views(screen).first { it is PuzzleView } as PuzzleView
        val container = puzzle.parent as View

        // a tap on the first box, through the reader's page (the page is 300 points wide)
        val compose = AppStart.views(screen).first { it is ViewRootForTest }
        // Both positions are in window coordinates; their difference is the page container's
        // offset inside the Compose root.
        val at = IntArray(2).also(container::getLocationInWindow)
        val origin = IntArray(2).also(compose::getLocationInWindow)
        // 50 of the page's 300 points, scaled by the container's width in pixels, is the centre of
        // box b0. For example, a 600 px wide container gives 100 px. The page scale comes from the
        // width, so y uses the width too.
        val x = at[0] - origin[0] + container.width * 50f / 300
        val y = at[1] - origin[1] + container.width * 50f / 300
        // A down and then an up at the same point, both at time 0, make the tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) compose.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // The puzzle's first child is its text input, and focus shows that the tap selected a box.
        val input = puzzle.getChildAt(0) as EditText
        waitOnMainLooper(10_000) { input.hasFocus() }
        input.setText("k")
        // the puzzle draws each box's letter
        val canvas = Canvas(Bitmap.createBitmap(puzzle.width, puzzle.height, Bitmap.Config.ARGB_8888))
        puzzle.draw(canvas)
        // The drawn text events come in box order: "K" for b0, which shows the typed letter in
        // upper case, and "" for the empty b1.
        assertEquals(listOf("K", ""), shadowOf(canvas).let { drawn -> (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text } })
        // nameUUIDFromBytes builds a name-based UUID from "<edition uuid>/1". The wait then looks
        // for an entry named "cw1" followed by that UUID anywhere under the app's data directory,
        // which shows the letter was written to storage.
        val pageId = UUID.nameUUIDFromBytes("${edition.uuid}/1".toByteArray())
        waitOnMainLooper(10_000) { RuntimeEnvironment.getApplication().dataDir.walk().any { it.name == "cw1$pageId" } }
    }
}

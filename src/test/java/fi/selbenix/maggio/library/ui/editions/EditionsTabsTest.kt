package fi.selbenix.maggio.library.ui.editions

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.EditionsTestBackend
import fi.selbenix.editions.EditionsTestBackend.TestEdition
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import fi.selbenix.maggio.reader.view.PageView
import fi.selbenix.maggio.R as FR
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private var backend: EditionsTestBackend? = null

    // only the backend's server: the sandbox goes with the test, and TEST_RUNNER_SERVER_URL stays for the next start
    @After
    fun stopBackend() {
        backend?.server?.stop()
    }

    private fun backend(tabs: String, vararg editions: TestEdition, bookmarks: Boolean = false, config: String = ""): EditionsTestBackend {
        val backend = EditionsTestBackend(RuntimeEnvironment.getApplication()).also { backend = it }
        // the backend's server holds the catalog and the editions; the app and the SDK read their config from ours
        System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl() + "/")
        backend.serve(*editions)
        server.put(
            "/config/v1", "application/json",
            """{"richie_app_id": "fi.example.daily", "asset_pack_manifest_url": "${server.baseUrl()}/assets/manifest.json",
               "enable_editions_sdk": true, "editions_issue_metadata_url": "${backend.baseUrl}/downloadinfo",
               "editions_issue_list_url_template": "${backend.baseUrl}/catalog/{{org}}.json", "editions_orgs": ["org"], $config
               ${if (bookmarks) """"maggio_bookmarks": {"url": "${backend.baseUrl}/bookmarks"},""" else ""}
               "tabs_configuration": $tabs}""",
        )
        return backend
    }

    /** Taps the cover in [covers] of the latest editions tab: the reader's intent, which the app starts once the edition is downloaded. */
    private fun openFromTheLatestTab(library: LibraryActivity, covers: Int = R.id.main_issues_view): Intent {
        val coversView = library.findViewById<ViewGroup>(covers)
        waitOnMainLooper(60_000) { coversView.childCount == 1 }
        coversView.getChildAt(0).performClick()
        // the intents that the app starts, less the permission request that the library makes at its start
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var reader: Intent? = null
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

    private fun frames(view: View): () -> Unit {
        val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
        return { view.draw(canvas) }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.latesteditions"])
    fun theLatestEditionsTabShowsTheLatestEditionOfEachProduct() {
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
            recyclerView.scrollBy(0, 10_000)
            waitOnMainLooper(10_000) { AppStart.texts(screen).containsAll(listOf("Apr 2024", "Daily 30.4.", "2023")) }
            // an earlier year's editions are loaded when its header is tapped
            assertFalse("Daily 24.12." in AppStart.texts(recyclerView))
            val header2023 = (0 until recyclerView.childCount).map { recyclerView.getChildAt(it) }.first { "2023" in AppStart.texts(it) }
            header2023.performClick()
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
            waitOnMainLooper(60_000) { AppStart.texts(springboard) == listOf("Daily", "Weekly", "Editors' picks") }
            springboard.scrollBy(0, 10_000)
            waitOnMainLooper(10_000) { "Summer reads" in AppStart.texts(springboard) }
            springboard.scrollBy(0, -10_000)
            // a product's cover opens the product's tab
            AppStart.views(springboard).first { "Weekly" in AppStart.texts(it) && it.parent == springboard }
                .findViewById<View>(R.id.m_image).performClick()
            val frame = frames(screen)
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

        val reader = openFromTheLatestTab(AppStart.library())
        assertEquals(IssueReadingActivity::class.java.name, reader.component?.className)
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
        val downloads = { AppStart.views(screen).filterIsInstance<RecyclerView>().firstOrNull { "Downloads" in AppStart.texts(it) } }
        try {
            waitOnMainLooper(10_000) { frame(); downloads()?.let { AppStart.texts(it) } == listOf("Downloads", "Daily 2.5.", "Weekly 17") }
            library.findViewById<View>(R.id.m_toolbar_delete_items_button).performClick()
            AppStart.views(downloads()!!).first { it.parent == downloads() && "Weekly 17" in AppStart.texts(it) }
                .findViewById<View>(R.id.m_image).performClick()
            val delete = library.findViewById<View>(R.id.m_toolbar_delete_items_delete_button)
            waitOnMainLooper(10_000) { delete.isEnabled }
            delete.performClick()
            waitOnMainLooper(10_000) { frame(); AppStart.texts(downloads()!!) == listOf("Downloads", "Daily 2.5.") }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(screen).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.issuereader"])
    fun theReaderShowsTheEditionsPagesThumbnailsAndTableOfContents() {
        backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            TestEdition("5a0c4f1e-0000-4000-8000-000000000071", "2024-05-02", "Daily 2.5.", pages = 3),
        )
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, openFromTheLatestTab(AppStart.library())).setup().get()
        val screen = reader.window.decorView
        // (the host's canvas draws no RGB_565 images: no frames)
        waitOnMainLooper(30_000) { pagesShown(screen).firstOrNull() == 1 }
        reader.findViewById<View>(FR.id.show_thumbnail_grid_button).performClick()
        waitOnMainLooper(30_000) { pagesShown(screen) == listOf(1, 2, 3) }
        reader.findViewById<View>(FR.id.thumbnail_grid_toc_button).performClick()
        val drawer = reader.findViewById<DrawerLayout>(FR.id.maggioReaderIssueReadingActivityDrawerLayout)
        waitOnMainLooper(10_000) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) }
        // each article with the page it starts on
        assertEquals(listOf("Article 1", "1", "Article 2", "2", "Article 3", "3"), AppStart.texts(reader.findViewById(FR.id.maggioReaderIssueTocListView)))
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
        backend.server.put(
            "/bookmarks", "application/json",
            """{"bookmarks": [{"description": "Daily, page 3", "issue_uuid": "${edition.uuid}", "page_number": 3, "thumbnail_url": null}]}""",
        )
        val library = AppStart.library()
        val screen = library.window.decorView
        waitOnMainLooper(60_000) { "My bookmarks" in AppStart.texts(screen) }
        AppStart.views(screen).first { it.isShown && it is TextView && it.text.toString() == "My bookmarks" }.performClick()
        val frame = frames(screen)
        waitOnMainLooper(10_000) { frame(); AppStart.texts(screen).containsAll(listOf("Bookmarks", "Daily, page 3")) }

        // a tapped bookmark downloads the edition and opens it at the bookmarked page
        val list = AppStart.views(screen).filterIsInstance<RecyclerView>().first { "Daily, page 3" in AppStart.texts(it) }
        (0 until list.childCount).map(list::getChildAt).first { "Daily, page 3" in AppStart.texts(it) }.performClick()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        waitOnMainLooper(60_000) { intent = intent ?: application.nextStartedActivity?.takeIf { it.component != null }; intent != null }
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, intent).setup().get()
        waitOnMainLooper(30_000) { pagesShown(reader.window.decorView).contains(3) }
        assertFalse(1 in pagesShown(reader.window.decorView))
    }
}

package fi.selbenix.maggio.library.ui.editions

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.EditionsTestBackend
import fi.selbenix.editions.EditionsTestBackend.TestEdition
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.IssueReadingActivity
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

    private fun backend(tabs: String, vararg editions: TestEdition): EditionsTestBackend {
        val backend = EditionsTestBackend(RuntimeEnvironment.getApplication()).also { backend = it }
        // the backend's server holds the catalog and the editions; the app and the SDK read their config from ours
        System.setProperty("TEST_RUNNER_SERVER_URL", server.baseUrl() + "/")
        backend.serve(*editions)
        server.put(
            "/config/v1", "application/json",
            """{"richie_app_id": "fi.example.daily", "asset_pack_manifest_url": "${server.baseUrl()}/assets/manifest.json",
               "enable_editions_sdk": true, "editions_issue_metadata_url": "${backend.baseUrl}/downloadinfo",
               "editions_issue_list_url_template": "${backend.baseUrl}/catalog/{{org}}.json", "editions_orgs": ["org"],
               "tabs_configuration": $tabs}""",
        )
        return backend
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
    @Config(instrumentedPackages = ["fi.selbenix.standin.openedition"])
    fun aTappedCoverIsDownloadedAndOpenedInTheReader() {
        val edition = TestEdition("5a0c4f1e-0000-4000-8000-000000000031", "2024-05-02", "Daily 2.5.", pages = 3)
        val backend = backend(
            """[{"name": "Latest", "main_product_tags": ["org/daily"]}, {"name": "_settings_", "title": "Settings"}]""",
            edition,
        )

        val library = AppStart.library()
        val mainView = library.findViewById<ViewGroup>(R.id.main_issues_view)
        waitOnMainLooper(60_000) { mainView.childCount == 1 }
        mainView.getChildAt(0).performClick()

        // the intents that the app starts, less the permission request that the library makes at its start
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val started = mutableListOf<Intent>()
        waitOnMainLooper(60_000) {
            application.nextStartedActivity?.let { started += it }
            started.any { it.component != null }
        }
        val reader = started.first { it.component != null }
        assertEquals(IssueReadingActivity::class.java.name, reader.component?.className)
        assertEquals(1, backend.server.received("/editions/${edition.uuid}.tar").size)
    }
}

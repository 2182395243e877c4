/*
 * Tests that the provider downloads an organization's whole SQLite catalog, serves its issues
 * newest first in pages, and on a later update fetches a diff keyed by the stored issues hash and
 * generation. When a diff's previous hash does not match the stored one, the whole catalog is
 * downloaded again. Each test builds real catalog files with catalogBytes and publishes them on
 * the StandInServer. It runs provider calls on the main looper through onMain and reads the
 * results back with allPages. The server is started before each test and stopped after it.
 */
package fi.selbenix.editions.internal.provider

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.Page
import fi.selbenix.standin.StandInServer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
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
class EditionsDatabaseListProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer()
    /**
     * The provider stores its downloaded catalogs here, and the first test opens org.sqlite3 from
     * this folder directly.
     */
    private val catalogs = File(context.filesDir, "catalogs").apply { mkdirs() }
    /**
     * The provider's URL template "/catalog/{{org}}.sqlite3" with organization "org" resolves to
     * this path.
     */
    private val catalogPath = "/catalog/org.sqlite3"

    @Before
    fun setUp() {
        server.begin()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Launches the block in MainScope and pumps the main looper every 10 ms until a result arrives
     * or 20 s pass. runCatching carries a failure back so that getOrThrow rethrows it here; on a
     * timeout, result is still null and the !! fails the test.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        MainScope().launch { result = runCatching { block() } }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result!!.getOrThrow()
    }

    // The offset is written as +00:00, which SQLite's date functions and the catalog's date format read
    private fun issueRow(uuid: String, day: Int, name: String) =
        "INSERT INTO issues VALUES ('$uuid', '2024-05-${"%02d".format(day)}T06:00:00+00:00', '$name', 'Daily', " +
            "'Daily News', 'org', 'daily', 0, '{\"width\":600,\"height\":800,\"url\":\"http://covers/$day.jpg\"}', 1, 1)"

    /**
     * Builds a real SQLite catalog with the issues and meta tables and the given rows, and returns
     * its bytes for the server to serve.
     */
    private fun catalogBytes(hash: String, vararg rows: String): ByteArray {
        val file = File.createTempFile("catalog", ".sqlite3", context.cacheDir)
        // Only the unique temp name is kept, and the database is created fresh at that path.
        file.delete()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE issues (uuid TEXT PRIMARY KEY, published_at TEXT, name TEXT, issue_description TEXT, " +
                    "product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover_json TEXT, " +
                    "metadata_version INTEGER, package_version INTEGER)"
            )
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
            // Generation 7 and the hash are what the diff request is keyed by, as in
            // "/diff/h1?generation=7".
            db.execSQL("INSERT INTO meta VALUES ('generation', '7'), ('issues_hash', '$hash')")
            rows.forEach { db.execSQL(it) }
        }
        // The file is read after use{} has closed the database, and it is deleted once its bytes
        // are taken.
        return file.readBytes().also { file.delete() }
    }

    private fun provider() = EditionsDatabaseListProvider(
        catalogs.path,
        server.baseUrl() + "/catalog/{{org}}.sqlite3",
        listOf("org"),
        URLDownloadQueue("catalog", context),
    )

    /**
     * Asks for the product tag "org/daily" and calls next until a page reports hasNext false. Each
     * callback is turned into a suspend result on the main looper. With page size 0, the second
     * test gets every issue on a single page.
     */
    private fun EditionsDatabaseListProvider.allPages(pageSize: Int): List<Page> {
        val paginator = editions(listOf("org/daily"), null, null, pageSize)
        val pages = mutableListOf<Page>()
        do {
            val page = onMain { suspendCoroutine<Result<Page>> { c -> paginator.next { c.resume(it) } } }.getOrThrow()
            pages += page
        } while (page.hasNext)
        return pages
    }

    @Test
    fun theCatalogIsDownloadedWholeReadPageByPageAndThenUpdatedByDiff() {
        server.put(
            catalogPath, "application/vnd.sqlite3",
            catalogBytes(
                "h1",
                issueRow("00000000-0000-0000-0000-000000000001", 1, "First"),
                issueRow("00000000-0000-0000-0000-000000000002", 2, "Second"),
                issueRow("00000000-0000-0000-0000-000000000003", 3, "Third"),
            ),
        )
        val provider = provider()
        onMain { provider.update().join() }

        // With three issues and page size 2, the pages are [Third, Second] and [First], ordered by
        // published_at with the newest first.
        val pages = provider.allPages(2)
        assertEquals(listOf(listOf("Third", "Second"), listOf("First")), pages.map { page -> page.editions.map { it.title } })
        assertEquals(listOf(true, false), pages.map { it.hasNext })
        // The row's org_tag and product_tag come back joined as one tag.
        assertEquals("org/daily", pages[0].editions[0].productTag)

        // The diff's header names h1, the hash that is stored now. It adds Fourth and moves
        // issues_hash to h2.
        server.put(
            "$catalogPath/diff/h1?generation=7", "application/x-richie-sqlite-diff",
            "-- richie-sqlite-diff-merged: {\"previous_issues_hash\":\"h1\"}\n" +
                issueRow("00000000-0000-0000-0000-000000000004", 4, "Fourth") + ";\n" +
                "UPDATE meta SET value = 'h2' WHERE key = 'issues_hash';\n",
        )
        onMain { provider.update().join() }

        assertEquals(listOf("Fourth", "Third", "Second", "First"), provider.allPages(0).single().editions.map { it.title })
        // The whole catalog was fetched only once: the second update used the diff alone.
        assertEquals(1, server.received(catalogPath).size)
        assertEquals(1, server.received("$catalogPath/diff/h1").size)
        // Reads the stored file directly to show that the diff's meta update was applied.
        assertEquals("h2", OrganizationCatalogDatabase("org", File(catalogs, "org.sqlite3")).metadata()?.issuesHash)
    }

    @Test
    fun aDiffForAnotherCatalogVersionFallsBackToTheWholeCatalog() {
        server.put(catalogPath, "application/vnd.sqlite3", catalogBytes("h1", issueRow("00000000-0000-0000-0000-000000000001", 1, "First")))
        val provider = provider()
        onMain { provider.update().join() }

        // This diff names h0 as its previous hash while h1 is stored, so it must not be applied.
        server.put(
            "$catalogPath/diff/h1?generation=7", "application/x-richie-sqlite-diff",
            "-- richie-sqlite-diff-merged: {\"previous_issues_hash\":\"h0\"}\n" +
                issueRow("00000000-0000-0000-0000-000000000009", 9, "Wrong") + ";\n",
        )
        server.put(
            catalogPath, "application/vnd.sqlite3",
            catalogBytes(
                "h3",
                issueRow("00000000-0000-0000-0000-000000000001", 1, "First"),
                issueRow("00000000-0000-0000-0000-000000000005", 5, "Fifth"),
            ),
        )
        onMain { provider.update().join() }

        // Wrong is absent and Fifth is present, so the stored catalog was replaced by the whole h3
        // download.
        assertEquals(listOf("Fifth", "First"), provider.allPages(0).single().editions.map { it.title })
        // Two whole downloads took place: the first update and the fallback.
        assertEquals(2, server.received(catalogPath).size)
        // The diff was still asked for before the fallback.
        assertTrue(server.received("$catalogPath/diff/h1").isNotEmpty())
    }
}

/*
 * Exercises the editions library end to end against EditionsTestBackend, which serves test
 * editions and starts an Editions instance in a Robolectric application. Private extension helpers
 * turn each callback API into a blocking call: they store the callback's value in a local, let
 * backend.waitUntil spin until it arrives, then assert on it. The tests cover the catalog and
 * paging, covers, downloading with shared progress, storage configuration, paid downloads with a
 * token set after start, deletion with disk usage, and analytics from the reader activity.
 * tearDown stops the backend after every test.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.EditionsTestBackend.TestEdition
import fi.selbenix.maggio.reader.IssueReadingActivity
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend, which
     * tearDown stops.
     */
    private val backend = EditionsTestBackend(context)
    /**
     * The first edition has three pages, which the reader test later expects as the issue page
     * count.
     */
    private val first = TestEdition("5a0c4f1e-0000-4000-8000-000000000001", "2024-04-30", "Daily 30.4.", pages = 3)
    private val second = TestEdition("5a0c4f1e-0000-4000-8000-000000000002", "2024-05-02", "Daily 2.5.")

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Triggers a feed update and blocks until its callback reports; anything but true fails the
     * test, so every test starts from a refreshed feed.
     */
    private fun Editions.updated(): Editions {
        var updated: Boolean? = null
        updateFeed { updated = it }
        backend.waitUntil { updated != null }
        assertEquals(true, updated)
        return this
    }

    /**
     * Looks an edition up by its UUID string and blocks until the provider calls back with it.
     */
    private fun Editions.edition(uuid: String): Edition {
        var edition: Edition? = null
        editionProvider.edition(UUID.fromString(uuid)) { edition = it }
        backend.waitUntil { edition != null }
        return edition!!
    }

    /**
     * Counts failures, cancellations and completions alike toward finished, waits until there is
     * one per request, fails on any recorded error and returns every progress fraction reported.
     */
    private fun Editions.download(edition: Edition, requests: Int = 1): List<Float> {
        val progressValues = mutableListOf<Float>()
        var failure: Throwable? = null
        var finished = 0
        val listener = object : DownloadProgressListener {
            override fun editionWillStartDownload(edition: Edition) = Unit
            override fun editionDownloadProgress(edition: Edition, progress: Float, indefinite: Boolean, downloadedBytes: Long, totalBytes: Long) {
                progressValues += progress
            }
            override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
                failure = error ?: Exception("failed")
                finished += 1
            }
            override fun editionDownloadCanceled(edition: Edition) {
                finished += 1
            }
            override fun editionDidDownload(edition: Edition) {
                finished += 1
            }
        }
        // Both calls go out before the wait, so the second one arrives while the first download is
        // still running.
        repeat(requests) { editionPresenter.downloadEdition(edition, listener) }
        backend.waitUntil { finished == requests }
        assertNull(failure)
        return progressValues
    }

    /**
     * Fails on any open error; the opened flag guards the wait, since the intent passed to the
     * callback may itself be null.
     */
    private fun Editions.openIntent(edition: Edition): Intent {
        var intent: Intent? = null
        var openError: OpenError? = null
        var opened = false
        editionPresenter.getOpenEditionIntent(edition) { i, e ->
            intent = i
            openError = e
            opened = true
        }
        backend.waitUntil { opened }
        assertNull(openError)
        return intent!!
    }

    @Test
    fun theCatalogGivesProductsEditionsPageByPageAndOneEdition() {
        // Three editions over two products, so the products call must return daily and weekly,
        // each once.
        backend.serve(first, second, TestEdition("5a0c4f1e-0000-4000-8000-000000000003", "2024-05-01", "Weekly 18", product = "weekly"))
        val editions = backend.startEditions().updated()

        var products: List<EditionsProduct>? = null
        editions.editionProductsProvider.products { products = it.getOrThrow() }
        backend.waitUntil { products != null }
        assertEquals(setOf(EditionsProduct("org/daily", "Daily"), EditionsProduct("org/weekly", "Weekly")), products!!.toSet())

        // A page size of one over the two daily editions gives three pages: one edition each, the
        // later-dated one first, then an empty page.
        val paginator = editions.editionProvider.editions(listOf("org/daily"), pageSize = 1)
        val pages = mutableListOf<Page>()
        // lastOrNull() is null before the first page, so the loop always fetches at least once and
        // stops only when a page has hasNext == false.
        while (pages.lastOrNull()?.hasNext != false) {
            var page: Page? = null
            paginator.next { page = it.getOrThrow() }
            backend.waitUntil { page != null }
            pages += page!!
        }
        assertEquals(listOf(listOf("Daily 2.5."), listOf("Daily 30.4."), emptyList()), pages.map { page -> page.editions.map { it.title } })

        val edition = editions.edition(first.uuid)
        assertEquals("org/daily", edition.productTag)
        assertEquals(IntSize(30, 40), edition.coverSize)
    }

    @Test
    fun coversComeAsBitmapAndBytes() {
        backend.serve(first)
        val editions = backend.startEditions().updated()
        val edition = editions.edition(first.uuid)

        var bitmap: Bitmap? = null
        var bytes: ByteArray? = null
        // Both cover calls run at once at the catalog's 30 x 40 size; the wait ends only when both
        // have answered.
        editions.editionCoverProvider.coverBitmapForEdition(edition, IntSize(30, 40)) { b, _ -> bitmap = b }
        editions.editionCoverProvider.coverBytesForEdition(edition, IntSize(30, 40)) { b, _ -> bytes = b }
        backend.waitUntil { bitmap != null && bytes != null }
        assertEquals(Color.BLUE, bitmap!!.getPixel(10, 10))
        assertTrue(backend.server.received("/covers/${first.uuid}.png").isNotEmpty())
        // Bytes 1 to 3 of a PNG file are the ASCII letters of its signature, so the byte variant
        // hands back the PNG file itself.
        assertEquals("PNG", String(bytes!!, 1, 3))
    }

    @Test
    fun anEditionIsDownloadedWithProgressListedAndOpenedWhereItWasStoredUntilTheHostRestarts() {
        backend.serve(first, second)
        val editions = backend.startEditions().updated()
        val edition = editions.edition(first.uuid)

        // a second request while the edition downloads hears of the same download
        assertTrue(editions.download(edition, requests = 2).isNotEmpty())
        // Two download calls for the same edition must have fetched its tar only once.
        assertEquals(1, backend.server.received("/editions/${first.uuid}.tar").size)
        // A new storage location is kept and warned of once; the editions stay where they are until a restart
        editions.setConfiguration(EditionsConfiguration(StorageOption.EXTERNAL))
        // Setting the same external storage twice must log the storage-location warning just once.
        editions.setConfiguration(EditionsConfiguration(StorageOption.EXTERNAL))
        assertEquals(1, ShadowLog.getLogsForTag("RICHIE").count { it.msg.contains("storage location") })
        // The edition downloaded before the change is still listed, and the open intent below
        // still reaches the reader activity.
        assertEquals(listOf(edition.id), editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })
        assertEquals(IssueReadingActivity::class.java.name, editions.openIntent(edition).component?.className)

        var diskUsage: Long? = null
        editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(edition.id) { diskUsage = it }
        backend.waitUntil { diskUsage != null }
        // A downloaded edition uses some disk; the deletion test expects 0 for one that is gone.
        assertTrue(diskUsage!! > 0)
    }

    @Test
    fun aPaidEditionComesWithTheNewTokenAndDownloadedEditionsAreDeletedOneOrAll() {
        // free = false makes this edition's download info need a token.
        val third = TestEdition("5a0c4f1e-0000-4000-8000-000000000003", "2024-05-01", "Daily 1.5.", pages = 1, free = false)
        backend.serve(first, third)
        val editions = backend.startEditions().updated()
        val edition = editions.edition(first.uuid)
        val other = editions.edition(third.uuid)
        // The host signs in after the start: the paid edition's download info is asked with the new token
        editions.updateTokenProvider(object : TokenProvider {
            override val hasToken = true

            override fun token(
                requestReason: TokenProvider.RequestReason,
                callingAction: TokenProvider.TokenRequestTrigger,
                callback: (String?) -> Unit,
            ) = callback("signed-in")
        })
        editions.download(edition)
        editions.download(other)
        // The paid edition's download info request carried "Bearer " plus the token from the
        // provider set after the start.
        assertEquals("Bearer signed-in", backend.server.received("/downloadinfo/${third.uuid}").single().headers["authorization"])

        var deleted = false
        // Deleting one edition leaves the other listed and reports zero bytes of disk for the
        // removed one.
        editions.downloadedEditionsManager.deleteEdition(edition.id) { deleted = true }
        backend.waitUntil { deleted }
        assertFalse(editions.downloadedEditionsProvider.isEditionDownloaded(edition.id))
        assertEquals(listOf(other.id), editions.downloadedEditionsProvider.downloadedEditions().map { it.edition.id })
        var diskUsage: Long? = null
        editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(edition.id) { diskUsage = it }
        backend.waitUntil { diskUsage != null }
        assertEquals(0L, diskUsage)

        var deletedAll: List<DownloadedEdition>? = null
        // The success callback gets the deleted editions; the failure callback sets an empty list,
        // which then fails the assertion that the remaining edition was deleted.
        editions.downloadedEditionsManager.deleteAllDownloadedEditions({ deletedAll = it }, { deletedAll = emptyList() })
        backend.waitUntil { deletedAll != null }
        assertEquals(listOf(other.id), deletedAll!!.map { it.edition.id })
        assertTrue(editions.downloadedEditionsProvider.downloadedEditions().isEmpty())
        var total: Long? = null
        editions.editionsDiskUsageProvider.totalDiskUsageByDownloadedEditionsInBytes { total = it }
        backend.waitUntil { total != null }
        assertEquals(0L, total)
    }

    @Test
    fun theOpenedEditionIsShownInTheReaderAndTheHostHearsOfIt() {
        backend.serve(first)
        val events = mutableListOf<AnalyticsEvent>()
        // The lambda collects every analytics event the library reports to the host.
        val editions = backend.startEditions { events += it }.updated()
        val edition = editions.edition(first.uuid)
        editions.download(edition)

        // setup() drives the activity through create, start and resume with the open intent, so
        // the reader opens the downloaded edition.
        val reader = Robolectric.buildActivity(IssueReadingActivity::class.java, editions.openIntent(edition)).setup()
        backend.waitUntil { events.any { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE } }
        // The begin-reading event names the edition by its UUID; the first page event numbers
        // pages from 1 and carries the three-page count.
        val opened = events.first { it.name == AnalyticsEventId.EVENT_DID_BEGIN_READING }
        assertEquals(first.uuid, opened.parameters[EditionEventKeys.ATTRIBUTE_ISSUE_GUID])
        val firstPage = events.first { it.name == AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE }
        assertEquals("1", firstPage.parameters[EditionEventKeys.ATTRIBUTE_PAGE_NUMBER])
        assertEquals("3", firstPage.parameters[EditionEventKeys.ATTRIBUTE_ISSUE_PAGE_COUNT])
        // Walks the activity through the rest of its lifecycle so it does not outlive the test.
        reader.pause().stop().destroy()
    }
}

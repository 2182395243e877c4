/*
 * Tests the ad manager against the ads backend, which serves the selector script and zipped ad
 * packages. Each test serves its ads, then starts the manager through startAdManagerWithAds, which
 * returns once a slot listener reports that the ads are downloaded. The tests then check what
 * nextFlightForSlot offers, the placeholder image, reuse of the ads on disk after the SDK
 * singletons are reset, and the selector state saved after an ad is shown. After each test, stop
 * also resets those singletons, so every test starts the SDK afresh.
 */
package fi.selbenix.ads

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import fi.selbenix.ads.AdsTestBackend.Companion.MRAID_FILES
import fi.selbenix.ads.AdsTestBackend.Companion.waitUntil
import fi.selbenix.ads.AdsTestBackend.TestAd
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend.
     */
    private val backend = AdsTestBackend()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun downloadsTokenSelectorAndAdsAndOffersTheAdOfTheSlot() {
        // The PNG is 30 by 40 pixels, so a height of 40 later shows that the image was decoded
        // from this file.
        val placeholder = ByteArrayOutputStream().also {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        backend.serveAds(TestAd("ad1", listOf("front"), 5, MRAID_FILES + ("default-portrait.png" to placeholder)))

        val adManager = backend.startAdManagerWithAds(context)

        val flight = adManager.nextFlightForSlot("front")
        assertEquals("ad1", flight.ad.identifier)
        assertTrue(flight.ad.localIndex.exists())
        // With the flag true, the image from default-portrait.png comes back at its 40-pixel
        // height; with false, this package gives null.
        assertEquals(40, AdManager.getPlaceholderImage(flight, true)!!.height)
        assertNull(AdManager.getPlaceholderImage(flight, false))
        // No served ad names the "article" slot, so there is no flight for it.
        assertNull(adManager.nextFlightForSlot("article"))
        // The token is requested in the background, so the test waits for the POST to arrive.
        waitUntil { backend.server.received("/analytics-upload/v1/new-token").isNotEmpty() }
        assertEquals("POST", backend.server.received("/analytics-upload/v1/new-token")[0].method)
    }

    @Test
    fun aRestartedManagerUsesTheAdsOnDiskWithoutDownloadingThemAgain() {
        backend.serveAds(TestAd("ad1", listOf("front"), 5, MRAID_FILES))
        val first = backend.startAdManagerWithAds(context)
        val adDir = first.nextFlightForSlot("front").ad.dir
        // This clears the Richie factory and the injected ad manager, so the next start builds a
        // new manager that only has what is on disk.
        backend.restart()
        // With the package gone from the server, a second download would not get the zip.
        backend.server.remove("/packages/ad1.zip")

        val restarted = backend.startAdManager(context)

        // This start does not wait for a download, so the test polls until the slot has a flight.
        waitUntil { restarted.nextFlightForSlot("front") != null }
        assertEquals(adDir, restarted.nextFlightForSlot("front").ad.dir)
        // The single request is the one made by the first manager.
        assertEquals(1, backend.server.received("/packages/ad1.zip").size)
    }

    @Test
    fun aDisplayedSlotAdIsReportedToTheSelectorWhoseStateIsSaved() {
        // Each ad may be shown once, so once ad1 has been displayed the selector must move on to
        // ad2.
        backend.serveAds(TestAd("ad1", listOf("front"), 1, MRAID_FILES), TestAd("ad2", listOf("front"), 1, MRAID_FILES))
        val adManager = backend.startAdManagerWithAds(context)
        val flight = adManager.nextFlightForSlot("front")
        // The selector state is saved beside the directory that holds the ad containers.
        val stateFile = File(flight.ad.containerDir.parentFile, "adselectorstatev2.json")

        val adView = AdView(context)
        adView.configure(flight, null)
        // didAppear counts as a display and reports it to the selector.
        adView.didAppear()

        val next = adManager.nextFlightForSlot("front")
        assertEquals("ad2", next.ad.identifier)
        // The state is written in the background, so the test waits until the file names the shown
        // ad.
        waitUntil { stateFile.exists() && stateFile.readText().contains(flight.ad.identifier) }
        assertEquals(1, JSONObject(stateFile.readText()).getJSONObject("shown").getInt(flight.ad.identifier))
    }
}

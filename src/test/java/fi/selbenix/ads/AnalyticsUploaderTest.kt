package fi.selbenix.ads

import android.app.Application
import android.os.Looper
import fi.selbenix.ads.AdsTestBackend.Companion.waitUntil
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsUploaderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = AdsTestBackend()

    @After
    fun tearDown() = backend.stop()

    private fun uploads() = backend.server.received("/analytics-upload/v2/events")

    /** Lets the upload timer fire once; returns the events of the upload it made, or null if it sent none. */
    private fun flushOnce(): List<JSONObject>? {
        val before = uploads().size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val end = System.currentTimeMillis() + 3000
        while (uploads().size == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return if (uploads().size > before) backend.uploadedEvents().takeLast(1) else null
    }

    @Test
    fun eventsStayStoredWhileTheUploadFailsAndAreSentOnceItSucceeds() {
        backend.serveAds(AdsTestBackend.TestAd("ad1", listOf("front"), 1, AdsTestBackend.MRAID_FILES))
        backend.server.put("/analytics-upload/v2/events", 503, "text/plain", ByteArray(0), emptyMap())
        val adManager = backend.startAdManagerWithAds(context)
        var token: String? = null
        adManager.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onReceivedToken(userToken: String) {
                token = userToken
            }

            override fun onFailedTokenDownload() = Unit
        })
        waitUntil { token != null }

        adManager.addUsageAnalyticsEvent(JSONArray().put("video").put("play"), JSONObject().put("position", 3))
        val failed = flushOnce()!!.single()
        val failedAgain = flushOnce()!!.single()
        backend.server.put("/analytics-upload/v2/events", "application/json", "{}")
        val sent = flushOnce()!!.single()
        val afterSuccess = flushOnce()

        assertEquals(failed.getLong("eventNumber"), failedAgain.getLong("eventNumber"))
        assertEquals(failed.getLong("eventNumber"), sent.getLong("eventNumber"))
        assertNull(afterSuccess)
        assertEquals(JSONArray().put("usage").put("video").put("play").toString(), sent.getJSONArray("name").toString())
        assertEquals(3, sent.getJSONObject("parameters").getInt("position"))
        assertEquals(token, sent.getString("richieUserToken"))
        assertEquals(backend.appId, sent.getString("richieAppIdentifier"))
    }
}

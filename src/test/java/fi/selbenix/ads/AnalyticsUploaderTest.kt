/*
 * Checks that a usage analytics event stays stored and is resent while the upload endpoint answers
 * 503, and that it is gone once an upload succeeds. The test serves one ad so the ad manager can
 * start, waits for the user token, and adds one event. It then drives uploads one at a time with
 * the backend's flushOnce, switching the endpoint from failure to a JSON success between the
 * second and third flush. The event number staying equal across all three attempts shows the same
 * stored event was resent and no new one was made.
 */
package fi.selbenix.ads

import android.app.Application
import fi.selbenix.ads.AdsTestBackend.Companion.waitUntil
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsUploaderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = AdsTestBackend()

    @After
    fun tearDown() = backend.stop()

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
        // The token has to arrive before the event is added, because the sent event is expected to
        // carry it in richieUserToken.
        waitUntil { token != null }

        adManager.addUsageAnalyticsEvent(JSONArray().put("video").put("play"), JSONObject().put("position", 3))
        // single() also asserts that each flush carries exactly one event.
        val failed = backend.flushOnce()!!.single()
        val failedAgain = backend.flushOnce()!!.single()
        backend.server.put("/analytics-upload/v2/events", "application/json", "{}")
        val sent = backend.flushOnce()!!.single()
        // A null flush result means nothing was left queued after the successful upload.
        val afterSuccess = backend.flushOnce()

        assertEquals(failed.getLong("eventNumber"), failedAgain.getLong("eventNumber"))
        assertEquals(failed.getLong("eventNumber"), sent.getLong("eventNumber"))
        assertNull(afterSuccess)
        // The sent name is the given name parts with "usage" put in front.
        assertEquals(JSONArray().put("usage").put("video").put("play").toString(), sent.getJSONArray("name").toString())
        assertEquals(3, sent.getJSONObject("parameters").getInt("position"))
        assertEquals(token, sent.getString("richieUserToken"))
        assertEquals(backend.appId, sent.getString("richieAppIdentifier"))
    }
}

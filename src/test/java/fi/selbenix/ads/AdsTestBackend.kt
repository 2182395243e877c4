package fi.selbenix.ads

import fi.selbenix.waitOnMainLooper
import android.Manifest
import android.app.Application
import android.os.Looper
import fi.selbenix.Richie
import fi.selbenix.standin.StandInServer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The ads backend of a host app in tests: the stand-in server with the app config naming the Richie app id,
 * and the token, selector script and ad packages put on it.
 */
class AdsTestBackend(val appId: String = "test-app") {
    val server = StandInServer()
    val baseUrl: String = server.begin()

    init {
        System.setProperty("TEST_RUNNER_SERVER_URL", "$baseUrl/")
        // This app id also names the selector path in serveAds.
        server.put("/config/v1", "application/json", """{"richie_app_id": "$appId"}""")
        server.put("/analytics-upload/v1/new-token", "application/json", """{"token":"user-token-1"}""")
        server.put("/android/mraid/202412004.mraid.js", "application/javascript", "window.mraid = {};")
    }

    /** Serves the selector script with these ads: (id, slots, max shows, files of the package). */
    fun serveAds(vararg ads: TestAd) {
        val list = JSONArray()
        for (ad in ads) {
            // Each package is served at the url its entry names below.
            server.put("/packages/${ad.id}.zip", "application/zip", zip(ad.files))
            list.put(
                JSONObject()
                    .put("id", ad.id)
                    .put("url", "$baseUrl/packages/${ad.id}.zip")
                    .put("slots", JSONArray(ad.slots))
                    .put("maxShows", ad.maxShows),
            )
        }
        // The script resource holds __ADS__, replaced with the JSON list of ads.
        val script = javaClass.getResource("adselector.js")!!.readText().replace("__ADS__", list.toString())
        server.put("/slots/v2/android/$appId/adselector.js", "application/javascript", script)
    }

    /** Starts the SDK as a host app does and waits for the ad manager that Richie.ads hands out. */
    fun startAdManager(context: Application): AdManager {
        // Granted at install on a device.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Richie.start("fi.example.ads", context)
        var handedOut: Array<AdManager?>? = null
        // The array tells "not called yet" (null) from "called with no manager" (array holding
        // null).
        Richie.ads { handedOut = arrayOf(it) }
        waitUntil { handedOut != null }
        return handedOut!![0] ?: throw AssertionError("Richie.ads handed out no ad manager")
    }

    /** Ends the run of the host app: the SDK's singletons start over at the next start. */
    fun restart() {
        // Clearing factory and the injected manager makes the next start build new singletons, as
        // a fresh process would.
        Richie::class.java.getDeclaredField("factory").apply { isAccessible = true }.set(Richie, null)
        AdManager.injectAdManagerInternal(null)
    }

    /** Starts the ad manager and waits until the ads of the selector are downloaded. */
    fun startAdManagerWithAds(context: Application): AdManager {
        val adManager = startAdManager(context)
        var downloaded = false
        // The slot listener fires once the selector's ads are downloaded.
        adManager.addSlotListener { downloaded = true }
        waitUntil { downloaded }
        return adManager
    }

    /** The events uploaded to /v2/events, oldest first. */
    fun uploadedEvents(): List<JSONObject> = uploads().flatMap { events(it) }

    private fun events(request: StandInServer.Received): List<JSONObject> {
        // Each upload is a gzipped JSON object holding an events array.
        val body = GZIPInputStream(request.body.inputStream()).readBytes().toString(Charsets.UTF_8)
        val events = JSONObject(body).getJSONArray("events")
        return (0 until events.length()).map { events.getJSONObject(it) }
    }

    private fun uploads() = server.received("/analytics-upload/v2/events")

    /**
     * Lets a minute pass so that the upload timer fires once, then waits (without moving the clock, which would
     * time the request out) for the upload; returns its events, or null if nothing was sent.
     */
    fun flushOnce(): List<JSONObject>? {
        val before = uploads().size
        // 61 s is just past a minute, so the upload timer fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        val end = System.currentTimeMillis() + 3000
        // Up to 3 s of real time for the request to arrive.
        while (uploads().size == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // About 300 ms more of looper runs so the upload's outcome is handled before the next
        // flush.
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Only the last upload's events, not all of them.
        return if (uploads().size > before) events(uploads().last()) else null
    }

    /** Flushes until the uploaded events meet the condition. */
    fun flushEventsUntil(condition: (List<JSONObject>) -> Boolean): List<JSONObject> {
        // At most 10 flushes, about ten simulated minutes.
        repeat(10) {
            flushOnce()
            if (condition(uploadedEvents())) return uploadedEvents()
        }
        throw AssertionError("no such upload: ${uploadedEvents()}")
    }

    fun stop() {
        // Singletons are reset before the server they talk to stops.
        restart()
        server.stop()
        System.clearProperty("TEST_RUNNER_SERVER_URL")
    }

    data class TestAd(val id: String, val slots: List<String>, val maxShows: Int, val files: Map<String, ByteArray>)

    companion object {
        val MRAID_FILES = mapOf("index.html" to "<html><body>ad</body></html>".toByteArray())

        fun zip(files: Map<String, ByteArray>): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zip ->
                for ((name, content) in files) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(content)
                    zip.closeEntry()
                }
            }
            return bytes.toByteArray()
        }

        /** Runs the main looper until the condition holds, while the downloads run on their own threads. */
        fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) = waitOnMainLooper(timeoutMillis, condition)
    }
}

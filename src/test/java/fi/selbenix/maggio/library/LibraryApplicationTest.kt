package fi.selbenix.maggio.library

import android.Manifest
import android.os.Looper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.standin.StandInServer
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start: LibraryApplication (the manifest's application) comes to the foreground, downloads the app
 * config from the stand-in server and takes it into use.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own (another instrumentation set): the start leaves the SDK's singletons (Richie) started
@Config(instrumentedPackages = ["fi.selbenix.standin"])
class LibraryApplicationTest {
    companion object {
        private val server = StandInServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Set before the application is created, which reads it at start.
            System.setProperty("TEST_RUNNER_SERVER_URL", server.begin())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("TEST_RUNNER_SERVER_URL")
        }
    }

    /**
     * Idles the main looper in 10 ms steps of its clock, plus 10 ms of real time, for up to 30 s.
     * On timeout the message shows the standalone state and every path the server received.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // idleFor advances the looper's clock, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("timed out: " + Provider.static.standaloneState.state.value + " " + server.received().map { it.path }, condition())
    }

    // What the process lifecycle tells the application when the app comes to the foreground
    private fun bringToForeground() {
        val application = RuntimeEnvironment.getApplication() as LibraryApplication
        // granted on install, as the manifest asks
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // the push token that an earlier start got from Firebase (push is not rebuilt here)
        AndroidVersionUtils.legacyPreferences(application).edit().putString("push_instance_token", "token-1").commit()
        application.onAppToForeground()
    }

    @Test
    fun theStartDownloadsTheAppConfigAndTakesItIntoUse() {
        // The ETag, quotes included, is what the profile must keep as appConfigETag.
        server.put("/config/v1", 200, "application/json",
            """{"richie_app_id": "fi.example.daily", "remote_reporting": [], "tabs_configuration": []}""".toByteArray(),
            mapOf("ETag" to "\"v1\""))
        bringToForeground()

        // Taken before the wait; the wait then polls this same profile.
        val userProfile = Provider.static.userProfile
        waitUntil { userProfile.appConfig != null }
        // The latest request, in case the start asked more than once.
        val request = server.received("/config/v1").last()
        assertTrue(request.query, request.query.contains("bundle_identifier=fi.selbenix.maggio.library.standalone"))
        assertEquals("fi.example.daily", userProfile.appConfig?.richieAppId)
        assertEquals("\"v1\"", userProfile.appConfigETag)
        // the app instance runs on the applied config
        waitUntil { Provider.async != null }
    }
}

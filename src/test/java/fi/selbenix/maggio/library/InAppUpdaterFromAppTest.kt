package fi.selbenix.maggio.library

import android.view.View
import com.google.android.material.snackbar.Snackbar
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The in-app update check of the started app (the folder `start`, with an update config), with no app store. */
@RunWith(RobolectricTestRunner::class)
class InAppUpdaterFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // Flexible threshold 0 days: an update would be offered at once if the check found
            // one.
            val update = """"in_app_update_config": {"enabled": true, "flexible_update_threshold_days": 0, "immediate_update_threshold_days": 3},"""
            // Inserted just after the first "{", so the block becomes the first key of the
            // top-level object. Its trailing comma needs the config to have more keys.
            val config = AppStart.startConfig(server).replaceFirst("{", "{$update")
            server.put("/config/v1", "application/json", config)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    /**
     * Another instrumentation set gives this test a sandbox of its own, as AppStart requires for
     * each start.
     */
    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.inappupdate"])
    fun withNoStoreTheCheckFindsNoUpdateAndTheLibraryGoesOn() {
        val library = AppStart.library()
        val root = library.window.decorView
        // Play's update service answers that it isn't there (-9: the API is not available): nothing to update
        waitOnMainLooper(30_000) { ShadowLog.getLogs().any { it.tag == "PlayCore" && it.msg.contains("AppUpdateService : onError(-9)") } }
        waitOnMainLooper(30_000) { AppStart.texts(root).contains("Settings") }
        // no update flow started and no snackbar offered
        assertEquals(listOf("android.content.pm.action.REQUEST_PERMISSIONS"),
            generateSequence { shadowOf(library.application).nextStartedActivity }.map { it.action }.toList())
        assertEquals(emptyList<View>(), AppStart.views(root).filterIsInstance<Snackbar.SnackbarLayout>())
    }
}

package fi.selbenix.maggio.library.ui

import android.widget.TextView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start, with Robolectric as its host: LibraryApplication from the manifest, LaunchActivity from the
 * launcher intent, against the stand-in server serving the folder `start` (or -Dstart.folder): its config.json
 * as the app config ("{server}" standing for the server's address) and its other files at their paths.
 * The README's start command runs the first test, which prints what LibraryActivity shows.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    companion object {
        /**
         * -Dstart.folder replaces the default folder.
         */
        private val folder = File(System.getProperty("start.folder", "start"))
        private val server = StandInServer(folder, 0)

        // the application reads the server's address when it is created, before each test's own set-up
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

    // each start in a sandbox of its own (AppStart)
    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.start"])
    fun theLauncherOpensTheLibraryWithTheTabsOfTheConfig() {
        // Read in the test itself, because the other test removes the config.
        val config = File(folder, "config.json").readText().replace("{server}", server.baseUrl())
        server.put("/config/v1", "application/json", config)

        val library = AppStart.library()
        val tabs = JSONObject(config).getJSONArray("tabs_configuration")
        // the tab bar shows each tab's name and the settings tab's title (bookmarks and downloads come with editions)
        val titles = (0 until tabs.length()).map { tabs.getJSONObject(it) }.mapNotNull { tab ->
            if (tab.getString("name") == "_settings_") tab.getString("title") else tab.getString("name").takeUnless { it.startsWith("_") }
        }
        // finally prints the screen's texts even when the wait times out, so a failure shows what
        // was there.
        try {
            waitOnMainLooper(60_000) { AppStart.texts(library.window.decorView).containsAll(titles) }
        } finally {
            println("LibraryActivity shows:\n  " + AppStart.texts(library.window.decorView).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.launcherror"])
    fun aMissingAppConfigShowsTheLaunchError() {
        // Without the config the start cannot pass the launch screen, so that screen is checked
        // directly.
        server.remove("/config/v1")

        AppStart.install()
        val error = AppStart.launch().findViewById<TextView>(R.id.launch_activity_connection_error)
        // The error text carries the launch error's code in parentheses.
        waitOnMainLooper(60_000) { error.isShown && error.text.contains("(" + LaunchError.APP_CONFIG_404.code + ")") }
    }
}

package fi.selbenix.maggio.library.ui

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        private val folder = File(System.getProperty("start.folder", "start"))
        private val server = StandInServer(folder, 0)

        // the application reads the server's address when it is created, before each test's own set-up
        @BeforeClass
        @JvmStatic
        fun startServer() {
            System.setProperty("TEST_RUNNER_SERVER_URL", server.begin() + "/")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("TEST_RUNNER_SERVER_URL")
        }
    }

    @Before
    fun installTheApp() {
        // what the manifest's library start-up providers do on a device
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        // normal permissions of the manifest are granted at install
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    // the texts of the views on the screen, and the address of each web page that the tabs hold (the host
    // renders no web pages, so a WebView has no size or place in it)
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is WebView -> listOfNotNull(view.url)
        !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun launch() = Robolectric.buildActivity(
        LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    // Each start in a sandbox of its own (another instrumentation set), as in a new process: a start leaves the
    // app's and the SDK's singletons (Provider, Richie) started
    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.start"])
    fun theLauncherOpensTheLibraryWithTheTabsOfTheConfig() {
        val config = File(folder, "config.json").readText().replace("{server}", server.baseUrl())
        server.put("/config/v1", "application/json", config)

        val launchActivity = launch()
        waitOnMainLooper(60_000) { shadowOf(launchActivity).peekNextStartedActivity() != null }
        val started = shadowOf(launchActivity).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, started.component?.className)

        val library = Robolectric.buildActivity(LibraryActivity::class.java, started).setup().get()
        val tabs = JSONObject(config).getJSONArray("tabs_configuration")
        // the tab bar shows each tab's name and the settings tab's title (bookmarks and downloads come with editions)
        val titles = (0 until tabs.length()).map { tabs.getJSONObject(it) }.mapNotNull { tab ->
            if (tab.getString("name") == "_settings_") tab.getString("title") else tab.getString("name").takeUnless { it.startsWith("_") }
        }
        try {
            waitOnMainLooper(60_000) { texts(library.window.decorView).containsAll(titles) }
        } finally {
            println("LibraryActivity shows:\n  " + texts(library.window.decorView).joinToString("\n  "))
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.launcherror"])
    fun aMissingAppConfigShowsTheLaunchError() {
        server.remove("/config/v1")

        val launchActivity = launch()
        val error = launchActivity.findViewById<TextView>(R.id.launch_activity_connection_error)
        waitOnMainLooper(60_000) { error.isShown && error.text.contains("(" + LaunchError.APP_CONFIG_404.code + ")") }
    }
}

package fi.selbenix.maggio.library

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the app's start, as Android does it on a device, for the tests that start the app from its
 * launcher. The app config comes from the stand-in server that TEST_RUNNER_SERVER_URL (with a trailing "/")
 * points at, set before the application is created (in @BeforeClass).
 * Each start needs a sandbox of its own (another instrumentation set, as in a new process): a start leaves the
 * app's and the SDK's singletons (Provider, Richie) started.
 */
object AppStart {
    /** Starts the stand-in and points the app at it (in @BeforeClass, before the application is created). */
    fun serve(server: StandInServer) {
        // Set before the application is created, which reads it at start.
        System.setProperty("TEST_RUNNER_SERVER_URL", server.begin() + "/")
    }

    /** The app config of the folder `start`, its `{server}` standing for [server]'s address. */
    fun startConfig(server: StandInServer): String = File("start/config.json").readText().replace("{server}", server.baseUrl())

    /**
     * Clears the property so that a later class cannot point at a server that has stopped.
     */
    fun stop(server: StandInServer) {
        server.stop()
        System.clearProperty("TEST_RUNNER_SERVER_URL")
    }

    /** What installing the app does: the manifest's library start-up providers run, normal permissions are granted. */
    fun install() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    /** Starts LaunchActivity from the launcher intent. */
    fun launch(): LaunchActivity = Robolectric.buildActivity(
        LaunchActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    /** Installs and launches the app, and starts the LibraryActivity that LaunchActivity hands on to. */
    fun library(): LibraryActivity {
        install()
        val launchActivity = launch()
        // LaunchActivity hands on asynchronously; waits up to 60 s for the intent it starts.
        waitOnMainLooper(60_000) { shadowOf(launchActivity).peekNextStartedActivity() != null }
        val started = shadowOf(launchActivity).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, started.component?.className)
        // Robolectric only records the started intent, so the activity is built from that intent
        // here.
        return Robolectric.buildActivity(LibraryActivity::class.java, started).setup().get()
    }

    /** [view] and all the views under it, in drawing order. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * The texts of the views on the screen, and the address of each web page that the tabs hold (the host renders
     * no web pages, so a WebView has no size or place in it).
     */
    fun texts(view: View): List<String> = when {
        // Hidden views and all of their children give no text.
        !view.isShown -> emptyList()
        // Checked before the visible rect, since a WebView has no size here and would otherwise be
        // dropped.
        view is WebView -> listOfNotNull(view.url)
        // Views with no part on the screen are skipped together with their children.
        !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

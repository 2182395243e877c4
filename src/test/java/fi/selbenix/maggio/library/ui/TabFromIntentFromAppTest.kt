/*
 * Starts the app from LaunchActivity with an intent extra that names the settings tab, and checks
 * that LibraryActivity opens on the second page of its ViewPager. The server serves the unchanged
 * start config for the whole class. The test waits until the launch activity has started another
 * activity, builds LibraryActivity from that intent, and draws its window on every wait pass until
 * the shown ViewPager's current item is 1.
 */
package fi.selbenix.maggio.library.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tapped notification that names a tab starts the app (the folder `start`, as LaunchActivityTest serves it). */
@RunWith(RobolectricTestRunner::class)
class TabFromIntentFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            server.put("/config/v1", "application/json", AppStart.startConfig(server))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.tabintent"])
    fun theLibraryOpensOnTheTabTheNotificationNames() {
        AppStart.install()
        // the tap intent of a notification (NotificationAlertPresenter) with the message's data
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent().putExtra(KEY_TAB_ID, "_settings_")).setup().get()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line can still take it.
        waitOnMainLooper(60_000) { shadowOf(launch).peekNextStartedActivity() != null }
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()

        val root = library.window.decorView
        // The bitmap is sized once from the window after setup. Each wait pass draws the whole
        // window into it before it checks the pager.
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // currentItem counts from zero, so 1 is the pager's second page.
        waitOnMainLooper(30_000) { root.draw(frame); AppStart.views(root).any { it is ViewPager && it.isShown && it.currentItem == 1 } }
        // single fails if no ViewPager is shown or if more than one is.
        assertEquals(1, AppStart.views(root).filterIsInstance<ViewPager>().single { it.isShown }.currentItem)
    }
}

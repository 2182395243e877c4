package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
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

/** A push message delivered to the started app (the folder `start`, as LaunchActivityTest serves it). */
@RunWith(RobolectricTestRunner::class)
class PushNotificationFromAppTest {
    companion object {
        /**
         * The folder `start` is served as LaunchActivityTest serves it.
         */
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // The app reads its configuration from /config/v1, and the start config there points
            // back at this server.
            server.put("/config/v1", "application/json", AppStart.startConfig(server))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.push"])
    fun aTappedPushNotificationOpensThePageItNames() {
        val story = server.baseUrl() + "/front.html"
        val running = AppStart.library()
        val notificationManager = running.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // as Firebase delivers a data message to the app's messaging service
        val service = Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("app@fcm.googleapis.com")
                .setData(mapOf("task_id" to "t1", "title" to "Breaking", "body" to "Read the story", "external-browser-url" to story))
                .build()
        )
        // The notification is posted asynchronously, so this waits up to 30 seconds for it to
        // appear.
        waitOnMainLooper(30_000) { shadowOf(notificationManager).allNotifications.isNotEmpty() }
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Read the story", shadowOf(notification).contentText)

        // the tap starts the app's launch activity, which hands the message's data on to the library
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component?.className)
        // the running library goes to the background as the launch activity comes on top of it
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(running); callActivityOnStop(running) }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, tap).setup().get()
        // Handing the data on to the library takes longer than showing the notification, so this
        // waits up to 60 seconds.
        waitOnMainLooper(60_000) { shadowOf(launch).peekNextStartedActivity() != null }
        val started = shadowOf(launch).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, started.component?.className)
        // The library is built from the very intent the launch activity started, so it receives
        // the message's data.
        val library = Robolectric.buildActivity(LibraryActivity::class.java, started).setup().get()

        // the library opens the page the message names in the browser
        waitOnMainLooper(30_000) { shadowOf(library).peekNextStartedActivity() != null }
        val browser = shadowOf(library).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The opened page is the "external-browser-url" from the message.
        assertEquals(story, browser.dataString)
    }
}

/*
 * Starts the app against the server serving the folder `start`, with a push notifications section
 * added to its config, and follows push registration from token to topic choice. A new Firebase
 * token makes the app post its topics to the registration URL. The test then walks the UI from the
 * Settings tab to the notification switches and turns one topic off. It checks that the second
 * registration leaves that topic out and that a fresh PushNotificationSettings reads the choice
 * back. The server's record of posts grows with each registration, so the steps must run in this
 * order.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.JsonParser
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Push registration and the topic settings of the started app (the folder `start`, as LaunchActivityTest serves it). */
@RunWith(RobolectricTestRunner::class)
class PushNotificationSettingsFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            val push = """"push_notifications_configuration": {"push_app_id": "daily-push", "registration_url": "{server}/push/register",
                "topics_description": "Choose what to hear about", "topics": [
                {"id": "breaking", "name": "Breaking news", "description": "As it happens", "auto_enable": true},
                {"id": "all", "auto_enable": true}]},"""
            // replaceFirst puts the push section just after the config's opening brace, and the
            // section's trailing comma joins it to the existing members. The start config must
            // therefore be a JSON object with at least one member. "{server}" then becomes the
            // server's base URL, including in the registration URL.
            val config = AppStart.startConfig(server).replaceFirst("{", "{$push").replace("{server}", server.baseUrl())
            server.put("/config/v1", "application/json", config)
            // Every registration post gets an empty JSON object in reply.
            server.put("/push/register", "application/json", "{}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    /**
     * Waits until at least count posts have arrived, then parses the post at index count - 1;
     * registeredTopics(2) reads the post made after the switch was turned off. Each post must
     * carry the token given to onNewToken and the config's push_app_id.
     */
    private fun registeredTopics(count: Int): List<String> {
        waitOnMainLooper(30_000) { server.received("/push/register").size >= count }
        val body = JsonParser.parseString(server.received("/push/register")[count - 1].bodyText()).asJsonObject
        assertEquals("token-1", body["firebase_registration_id"].asString)
        assertEquals("daily-push", body["app_id"].asString)
        return body["topics"].asJsonArray.map { it.asString }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.pushsettings"])
    fun aNewTokenIsRegisteredAndATopicTurnedOffRegistersAgain() {
        val library = AppStart.library()
        // as Firebase hands the app a token
        Robolectric.buildService(RichiePushFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        // Both topics have auto_enable true, so the first registration lists them in config order.
        assertEquals(listOf("breaking", "all"), registeredTopics(1))

        val root = library.window.decorView
        waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "Settings" }.performClick()
        val manage = "Manage notifications"
        // Bitmap.createBitmap throws on a zero width or height, so the decor view must already be
        // laid out here. The waits below draw the window into this off-screen bitmap on each
        // check.
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).any { it.endsWith(manage) } }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString().endsWith(manage) }.performClick()

        waitOnMainLooper(30_000) { root.draw(frame); AppStart.views(root).any { it is SwitchCompat && it.isShown && it.text == "Breaking news" } }
        // Only the master switch and the named topic are expected as switches; the topic "all" has
        // no name in the config.
        assertEquals(listOf("Enable notifications", "Breaking news"),
            AppStart.views(root).filter { it is SwitchCompat && it.isShown }.map { (it as SwitchCompat).text.toString() })
        (AppStart.views(root).first { it is SwitchCompat && it.text == "Breaking news" } as SwitchCompat).performClick()
        assertEquals(listOf("all"), registeredTopics(2))

        // the choice is kept for the next start of the app
        val config = Provider.static.userProfile.pushNotificationsConfiguration!!
        // A new UserProfile, read with the config the app loaded, still reports "breaking" as off,
        // so the choice was stored beyond the switch itself.
        assertFalse(PushNotificationSettings(UserProfile.newInstance(library), config).isTopicEnabled("breaking"))
    }
}

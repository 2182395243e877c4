/*
 * Starts the app with a review prompt section in its config and checks that the prompt appears on
 * start and that its positive button opens the store listing. With app_launches times 1, the
 * launch made by AppStart.library() meets the launch condition. The test therefore only waits for
 * the dialog, reads its title and message, taps Rate and inspects the activity started from the
 * application.
 */
package fi.selbenix.maggio.library.reviews

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The review prompt of the started app (the folder `start`, with a review prompt config). */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            val review = """"review_prompt": {"minimum_days_between_prompts": 30, "editions_issues_read": 5,
                "app_launches": {"times": 1, "period_days": 7},
                "text_config": {"title": "Enjoying {{appname}}?", "message": "Rate us", "yes_text": "Rate", "no_text": "Later"}},"""
            // The section goes in just after the config's opening brace, and its trailing comma
            // joins it to the existing members.
            val config = AppStart.startConfig(server).replaceFirst("{", "{$review")
            server.put("/config/v1", "application/json", config)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.review"])
    fun theLaunchCountedOpensThePromptWhoseYesGoesToTheStore() {
        val library = AppStart.library()
        waitOnMainLooper(30_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val label = library.packageManager.getApplicationLabel(library.applicationInfo)
        assertEquals("Rate us", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The title's {{appname}} is replaced by the app's label from the package manager; single
        // fails unless exactly one text matches.
        assertNotNull(AppStart.texts(dialog.window!!.decorView).single { it == "Enjoying $label?" })

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the click posts, so the store intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(library.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link is the market details URI for the app's own package.
        assertEquals("market://details?id=${library.packageName}", store.dataString)
    }
}

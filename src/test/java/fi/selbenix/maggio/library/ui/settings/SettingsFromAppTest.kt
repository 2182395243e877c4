/*
 * Drives the started app through its settings tab under Robolectric, against a StandInServer that
 * AppStart serves for the whole class. One test opens the legal notices and checks that the
 * started TextDisplayActivity shows the raw licenses resource. The other sets up a removable SD
 * card, picks it as the storage location, confirms the dialog, and checks that the app restarts
 * with the external option saved. Both wait on the main looper for texts to appear, drawing the
 * decor view into a bitmap-backed canvas on each round so the pager reaches the settings page.
 */
package fi.selbenix.maggio.library.ui.settings

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.TextDisplayActivity
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** The settings tab of the started app (the folder `start`, as LaunchActivityTest serves it). */
@RunWith(RobolectricTestRunner::class)
class SettingsFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // The config endpoint answers with the config that AppStart builds for this server.
            server.put("/config/v1", "application/json", AppStart.startConfig(server))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }

    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.settings"])
    fun theSettingsTabOpensTheLegalNotices() {
        val library = AppStart.library()
        val root = library.window.decorView
        // Waits up to a minute for the "Settings" label, then clicks the first shown TextView with
        // exactly that text, so a hidden view with the same text is passed over.
        waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "Settings" }.performClick()

        // Read from resources so the match follows the app's own string; endsWith lets the row
        // carry text before the label.
        val legalNotices = library.getString(R.string.ui_legal_notices)
        try {
            // the pager scrolls to the page as frames are drawn
            val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
            waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).any { it.endsWith(legalNotices) } }
        } finally {
            // Printed in finally so the texts on screen reach the log even when the wait times
            // out.
            println("Settings shows:\n  " + AppStart.texts(root).joinToString("\n  "))
        }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString().endsWith(legalNotices) }.performClick()

        // The click only records the started intent, so the activity is built from that intent by
        // hand before its text can be read.
        val started = shadowOf(library).nextStartedActivity
        assertEquals(TextDisplayActivity::class.java.name, started.component?.className)
        val shown = Robolectric.buildActivity(TextDisplayActivity::class.java, started).setup().get()
        val text = shown.findViewById<TextView>(R.id.legalInformationTextView)!!.text.toString()
        // The shown text must equal the whole licenses resource, and the next check also rules out
        // an empty resource.
        assertEquals(library.resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }, text)
        assertTrue(text.isNotBlank())
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.storage"])
    fun theStorageLocationMovesToTheSdCardAndRestartsTheApp() {
        // a device with a removable SD card
        val application = RuntimeEnvironment.getApplication()
        // Adds a second external dir, so the last entry of getExternalFilesDirs is that card,
        // which is then marked removable and not emulated.
        ShadowEnvironment.addExternalDir("sdcard1")
        val sdCard = application.getExternalFilesDirs(null).last()
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
        ShadowEnvironment.setExternalStorageEmulated(sdCard, false)

        val library = AppStart.library()
        val root = library.window.decorView
        waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "Settings" }.performClick()
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).contains("Storage location") }
        // Both choices must be listed once a removable card is present.
        assertTrue(AppStart.texts(root).containsAll(listOf("Internal", "SD card")))
        AppStart.views(root).first { it.isShown && it is TextView && it.text.toString() == "SD card" }.performClick()

        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppStart.views(alert.window!!.decorView).any { it is TextView && it.text.toString() == "Change storage location" })
        // Confirming posts work to the main looper, and idling it runs that work before the
        // restart is checked.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The restart goes through the process-restart activity of the ProcessPhoenix library.
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", shadowOf(application).nextStartedActivity.component?.className)
        // the app starts again with the new location
        assertEquals(StorageOption.EXTERNAL, UserProfile.newInstance(application).storageLocation)
    }
}

/*
 * Starts the app against a StandInServer whose config gains a development screen made of a text
 * item and a button item, opens that screen through the navigation coordinator, and checks it
 * through the Compose semantics tree. The server is set up once for the class and stopped after
 * it. The test waits for the Settings text, then opens the screen and reads the texts of the
 * merged semantics nodes of every shown ComposeView. It taps the button's click action and checks
 * the shared state storage, then taps Close and waits until no shown Compose nodes remain.
 */
package fi.selbenix.maggio.library.ui

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Provider
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The developer screen of the started app (the folder `start`, with a development screen config). */
@RunWith(RobolectricTestRunner::class)
class SettingsDevelopmentScreenFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            val screen = """"settings_development_screen": {"items": [
                {"type": "text", "text": "Mode", "script": "scriptOutput = sharedState.getString('mode') || 'light'"},
                {"type": "button", "text": "Dark mode", "script": "sharedState.setString('mode', 'dark')"}]},"""
            // The screen object goes in right after the config's first opening brace, so it
            // becomes the object's first key. The trailing comma in the screen string keeps the
            // rest of the object valid JSON, which needs the start config to begin with its
            // object's brace.
            val config = AppStart.startConfig(server).replaceFirst("{", "{$screen")
            server.put("/config/v1", "application/json", config)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.devscreen"])
    fun theScreenShowsTheConfigItemsAndRunsTheirScripts() {
        val library = AppStart.library()
        val root = library.window.decorView
        // Waiting for the Settings text lets the library start and read the served config before
        // the coordinator is used; the coordinator's value must be non-null at that point or the
        // call throws.
        waitOnMainLooper(60_000) { AppStart.texts(root).contains("Settings") }
        // as the settings row of an alpha build opens it (SettingsPageInteractor.openSettingsDevelopmentScreen)
        Provider.navigationCoordinator.value!!.openSettingsDevelopmentScreen()
        // This is a lambda, so each call walks the view tree again, because Compose nodes appear
        // as the screen opens and go away as it closes. A ComposeView whose first child is not a
        // ViewRootForTest adds no nodes.
        val nodes = {
            AppStart.views(root).filterIsInstance<ComposeView>().filter { it.isShown }.flatMap { view ->
                (view.getChildAt(0) as? ViewRootForTest)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()
            }
        }
        val texts = { nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } } }
        // The text item's script falls back to 'light' when no mode is stored, and the item shows
        // its text and the script's output as "Mode: light".
        waitOnMainLooper(30_000) { texts().contains("Mode: light") }
        // This is an exact list in order: the screen's title, the two config items, then the Close
        // action.
        assertEquals(listOf("Development tools", "Mode: light", "Dark mode", "Close"), texts())

        // single throws unless exactly one node carries exactly the text list ["Dark mode"]. Its
        // click action is invoked directly instead of through a touch.
        nodes().single { it.config.getOrNull(SemanticsProperties.Text)?.map { text -> text.text } == listOf("Dark mode") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The button's script stores 'dark' under 'mode', and the storage returns it as bytes,
        // which are read back as UTF-8.
        assertEquals("dark", Provider.async!!.sharedStateStorage.get("mode")!!.toString(Charsets.UTF_8))

        nodes().single { it.config.getOrNull(SemanticsProperties.Text)?.map { text -> text.text } == listOf("Close") }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // The screen counts as closed once no shown ComposeView has any semantics node left.
        waitOnMainLooper(30_000) { nodes().isEmpty() }
    }
}

/*
 * Checks the crossword controller: a tap selects a box, and a letter typed into its EditText is
 * upper-cased, stored, and moves the active box along the word. A character that is not a letter
 * or digit is refused. The model is parsed with Gson from one row of two active boxes and one
 * blocked box. Fills are kept by a PuzzleStore that writes on a single-thread executor to a file
 * under filesDir, so a second controller over the same path restores them.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.waitOnMainLooper
import android.app.Activity
import android.app.Application
import android.widget.EditText
import androidx.compose.ui.geometry.Offset
import com.google.gson.Gson
import fi.selbenix.common.UiThreadExecutor
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PuzzleControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    // A word of two boxes and a blocked box, as a page's content data describes a crossword
    private val model = Gson().fromJson(
        """{"id": "cw1", "frame": {"x": 0, "y": 0, "width": 300, "height": 100}, "boxes": [
            {"id": "b0", "frame": {"x": 0, "y": 0, "width": 100, "height": 100}, "active": true, "right": 1},
            {"id": "b1", "frame": {"x": 100, "y": 0, "width": 100, "height": 100}, "active": true, "right": 2, "left": 0},
            {"id": "b2", "frame": {"x": 200, "y": 0, "width": 100, "height": 100}, "active": false, "left": 1}]}""",
        CrosswordsModel::class.java,
    )
    /**
     * Both controllers use this path, so the reopened one reads what the first saved.
     */
    private val storePath = File(context.filesDir, "cw1-page1").path
    private val fileSystemExecutor = Executors.newSingleThreadExecutor()

    // On a page the puzzle's view is in the reader's window, where its input box can take focus
    private fun controller() = Robolectric.buildActivity(Activity::class.java).setup().get().let { activity ->
        PuzzleController(activity, model, 1f, PuzzleStore(storePath, fileSystemExecutor, UiThreadExecutor))
            .also { activity.setContentView(it.view) }
    }

    /**
     * Waits up to ten seconds, running the main looper while it waits.
     */
    private fun await(condition: () -> Boolean) = waitOnMainLooper(10_000, condition)

    @Test
    fun aLetterTypedIntoABoxIsCheckedKeptAndMovesToTheNextBox() {
        val controller = controller()
        val input = controller.view.getChildAt(0) as EditText

        // Point (50, 50) lies inside b0's frame, which spans 0 to 100 on both axes at scale 1.
        controller.view.handleTap(Offset(50f, 50f))
        input.setText("k")
        assertEquals("K", controller.viewModel.fillState()["b0"])
        assertEquals("b1", controller.viewModel.getActiveBoxView()?.id)

        // only letters and digits go into a box
        input.setText("?")
        // The refused "?" leaves b1 empty. The word through box 1 runs left to b0 and stops before
        // b2, which is not active.
        assertEquals("", controller.viewModel.fillState()["b1"])
        assertEquals(listOf("b0", "b1"), model.wordForBox(1, CrosswordsOrientation.HORIZONTAL))

        // The store writes on its own thread, so the file must exist before a second controller
        // can read it.
        await { File(storePath).exists() }
        val reopened = controller()
        // The restored fill arrives asynchronously, hence the wait instead of a direct check.
        await { reopened.viewModel.fillState()["b0"] == "K" }
        assertEquals("", reopened.viewModel.fillState()["b1"])
    }
}

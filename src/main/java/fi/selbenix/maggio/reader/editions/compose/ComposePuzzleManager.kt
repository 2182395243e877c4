/*
 * Builds and coordinates the crossword puzzles shown on one page. setContainerView has to run
 * first: it creates one PuzzleController per crossword in the model, registers itself as their
 * listener and adds each view to the container. Taps, layout, appearance and focus calls then fan
 * out over that list. As the listener, it keeps focus on one puzzle at a time and forwards the
 * first typed character to didStartFillingCrossword.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel
import fi.selbenix.maggio.reader.crosswords.PuzzleController
import fi.selbenix.maggio.reader.crosswords.PuzzleStore
import fi.selbenix.maggio.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.maggio.reader.editions.Page
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ComposePuzzleManager(
	private val page: Page,
	private val model: CrosswordsPageModel,
	private val storagePath: String,
	private val keyboardController: SoftwareKeyboardController?,
	private val didStartFillingCrossword: () -> Unit,
) : PuzzleController.PuzzleControllerListener {
	private var viewContainer: PuzzlesViewContainer? = null
	private val controllers = ArrayList<PuzzleController>()
	/**
	 * A single thread is shared by every PuzzleStore, so file work for all puzzles runs one task
	 * at a time.
	 */
	private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()

	fun clearFocus() {
		controllers.forEach {
			it.clearFocus()
		}
		keyboardController?.hide()
	}

	fun handleTap(point: Offset) {
		// The first controller whose view contains the point gets the tap. A tap outside every
		// puzzle drops focus and hides the keyboard.
		val controller = controllers.firstOrNull { it.view.containsPoint(point) }
		if (controller != null) {
			controller.view.handleTap(point)
		} else {
			clearFocus()
		}
	}

	fun invalidate() {
		// Once invalidated, layout and appear calls do nothing, and a tap only hides the keyboard,
		// until setContainerView runs again.
		viewContainer = null
		controllers.clear()
	}

	override fun onFocusReceived(controller: PuzzleController) {
		controllers.forEach {
			// Identity comparison leaves only the reporting controller focused.
			if (controller !== it) {
				it.clearFocus()
			}
		}
	}

	fun puzzlesDidAppear() {
		controllers.forEach {
			it.didAppear()
		}
	}
	fun setContainerView(context: Context, view: PuzzlesViewContainer) {
		// Clears earlier controllers first, so calling this again does not duplicate them in the
		// list.
		invalidate()
		viewContainer = view
		model.crosswords.forEach {
			// The file name is the crossword id followed by the page id. This gives each crossword
			// on each page its own save file.
			val absolutePath = File(storagePath, it.id + page.id).absolutePath
			val puzzleStore = PuzzleStore(absolutePath, fileSystemExecutor, UiThreadExecutor)
			val controller = PuzzleController(context, it, 1f, puzzleStore, false)
			controller.setListener(this)
			controllers.add(controller)
			viewContainer?.addView(controller.view)
		}
	}

	fun updatePuzzlesLayouts(containerSize: IntSize) {
		controllers.forEach { controller ->
			controller.layoutView(containerSize, page.size)
		}
	}

	override fun userDidEnterFirstCharacter(controller: PuzzleController) {
		didStartFillingCrossword()
	}
}

/*
 * Ties one crossword's view model, view and store together. User events from the view replace the
 * view model with a derived copy and redraw; character changes also save through the store and
 * move to the next box, and the manager is told about taps and the first edit.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context

import androidx.compose.ui.unit.IntSize

import java.lang.ref.WeakReference

/**
 * Controls the view of a single crossword and persists its state.
 */
class PuzzleController(context: Context, val model: CrosswordsModel, var scale: Float, private val store: PuzzleStore, syncWithA11y: Boolean = true): PuzzleViewListener {

  companion object {
    /**
     * Runs when the store's exists check finishes: false, meaning nothing is saved yet, counts as
     * the first edit; the view model saved is the one current at callback time, which may already
     * include a later move.
     */
    private fun saveStateLambda(controller: PuzzleController, success: Boolean) {
      if (!success) {
        controller.listener?.get()?.userDidEnterFirstCharacter(controller)

        controller.puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
      }

      controller.store.saveState(controller.viewModel)
    }
  }

  var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)

  private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator
  private var listener: WeakReference<PuzzleControllerListener>? = null

  val view: PuzzleView = PuzzleView(context, viewModel, syncWithA11y)

  init {
    puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)

    view.setListener(this)

    // Runs last, after the view and coordinator exist, so a loaded state replaces the fresh model
    // and is drawn.
    loadState()
  }

  interface PuzzleControllerListener {
    fun onFocusReceived(controller: PuzzleController)
    fun userDidEnterFirstCharacter(controller: PuzzleController)
  }

  fun clearFocus() {
    viewModel = viewModel.modelWithNoFocus()
    view.update(this.viewModel)
  }

  fun didAppear() {
    this.puzzleViewHighlightCoordinator.opportunityToHighlight()
  }

  override fun switchOrientation() {
    // Re-taps the active box through the same path as boxTapped but without notifying the
    // listener; nothing happens if no box is active.
    viewModel.getActiveBoxView()?.let {
      viewModel = viewModel.modelWithBoxTapped(it.id)
      view.update(viewModel)
    }
  }

  override fun goBack() {
    viewModel.getActiveBoxView()?.let {
      goPreviousFrom(it.id)
    }
  }

  override fun boxTapped(boxId: String) {
    viewModel = viewModel.modelWithBoxTapped(boxId)
    view.update(viewModel)
    listener?.get()?.onFocusReceived(this)
  }

  override fun charChanged(boxId: String, char: String) {
    // A blank input such as " " or a deletion to "" is stored but does not advance.
    val shouldGoNext = char.isNotEmpty() && char.isNotBlank()
    viewModel = viewModel.modelWithCharChange(boxId, char)
    saveState()
    if (shouldGoNext) {
      goNextFrom(boxId)
    }
    view.update(viewModel)
  }

  fun layoutView() {
    view.layout(viewModel.rect.left, viewModel.rect.top, viewModel.rect.right, viewModel.rect.bottom)
  }

  fun layoutView(newSize: IntSize, originalSize: IntSize) {
    // Width ratio only, e.g. 600 wide now and 400 originally gives 1.5.
    val newScale = newSize.width.toFloat() / originalSize.width

    this.scale = newScale
    viewModel.updateScale(newScale)
    view.update(viewModel)
    // scale already equals newScale here, so each coordinate is the updated rect value passed
    // through Float and truncated to Int.
    view.layout((viewModel.rect.left / scale * newScale).toInt(),
      (viewModel.rect.top / scale * newScale).toInt(),
      (viewModel.rect.right / scale * newScale).toInt(),
      (viewModel.rect.bottom / scale * newScale).toInt()
    )
  }

  fun setListener(listener: PuzzleControllerListener?) {
    if (listener != null) {
      this.listener = WeakReference(listener)
    } else {
      this.listener = null
    }
  }

  private fun loadState() {
    store.loadState(viewModel) { model ->
      viewModel = model
      view.update(viewModel)
    }
  }

  private fun saveState() {
    store.exists { success ->
      saveStateLambda(this, success)
    }
  }

  private fun goNextFrom(boxId: String) {
    val viewBox = viewModel.boxViewModels[boxId] ?: return
    val modelBox = model.boxes[viewBox.idx]
    // Null means the box has no neighbour in the current orientation, so the active box stays
    // where it is.
    val nextBoxNeighbourIndex = modelBox.nextNeighbor(viewModel.orientation)
    val map = model.boxes

    nextBoxNeighbourIndex?.let {
      viewModel = viewModel.modelWithBoxActivated(map[it].id)
      view.update(viewModel)
    }
  }

  private fun goPreviousFrom(boxId: String) {
    val viewBox = viewModel.boxViewModels[boxId] ?: return
    val modelBox = model.boxes[viewBox.idx]
    val nextBoxNeighbourIndex = modelBox.prevNeighbor(viewModel.orientation)
    val map = model.boxes

    nextBoxNeighbourIndex?.let {
      viewModel = viewModel.modelWithBoxActivated(map[it].id)
      view.update(viewModel)
    }
  }
}

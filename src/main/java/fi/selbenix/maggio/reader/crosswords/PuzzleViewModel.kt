/*
 * Turns a CrosswordsModel into per-box view models keyed by box id, with pixel rects scaled by
 * scale and rounded, and tracks focus, the current word's highlight and each box's character. The
 * modelWith methods mutate this instance and return it, so the result can be passed straight to
 * PuzzleView.update. Activating a box highlights every box of its word in the current orientation
 * and focuses that box; tapping an already focused box flips the orientation first.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.InputType
import kotlin.math.roundToInt

class PuzzleViewModel(
  private val puzzle: CrosswordsModel,
  private var scale: Float,
) {
  var orientation: CrosswordsOrientation = CrosswordsOrientation.HORIZONTAL
    private set
  /**
   * Half-transparent yellow for the focused box and half-transparent light grey for the rest of
   * its word.
   */
  private val focusBoxColor = 0x80ffff00.toInt()
  private val activeRowBoxColor = 0x80d3d3d3.toInt()
  val inputType: Int = if (puzzle.sudoku != null) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
  val backgroundColor = Color.TRANSPARENT
  var rect = Rect(0, 0, 0, 0)
  val boxViewModels = HashMap<String, PuzzleBoxViewModel>()

  init {
    setup()
  }

  private fun clearFocus() {
    for (viewModelA in boxViewModels.values) {
      viewModelA.backgroundColor = Color.TRANSPARENT
      viewModelA.hasFocus = false
    }
  }

  private fun createBoxViewModels() {
    // Only active boxes get a view model, and the index into puzzle.boxes is kept for wordForBox.
    // Example: a box edge at 12.4 with scale 2 becomes 25 (24.8 rounded).
    puzzle.boxes.forEachIndexed { index, box ->
      if (box.active) {
        val boxRect = box.rect()
        val rect =
          Rect(
            (boxRect.left * scale).roundToInt(),
            (boxRect.top * scale).roundToInt(),
            (boxRect.right * scale).roundToInt(),
            (boxRect.bottom * scale).roundToInt(),
          )

        val puzzleBoxViewModel =
          PuzzleBoxViewModel(
            idx = index,
            id = box.id,
            rect = rect,
            backgroundColor = 0,
            hasFocus = false,
            char = "",
          )

        boxViewModels[box.id] = puzzleBoxViewModel
      }
    }
  }

  private fun setup() {
    val puzzleRect = puzzle.rect()
    rect =
      Rect(
        (puzzleRect.left * scale).roundToInt(),
        (puzzleRect.top * scale).roundToInt(),
        (puzzleRect.right * scale).roundToInt(),
        (puzzleRect.bottom * scale).roundToInt(),
      )

    createBoxViewModels()
  }

  fun fillState(): Map<String, String> {
    // Includes every active box, with an empty string for unfilled ones.
    return boxViewModels.map { it.key to it.value.char }.toMap()
  }

  fun getActiveBoxView(): PuzzleBoxViewModel? {
    // Activation leaves at most one box focused, so the first match is the active box.
    for (viewModelA in boxViewModels.values) {
      if (viewModelA.hasFocus) {
        return viewModelA
      }
    }

    return null
  }

  fun modelWithBoxActivated(boxId: String): PuzzleViewModel {
    // Unknown ids leave focus and highlights as they were.
    val viewModel = boxViewModels[boxId] ?: return this

    clearFocus()

    val activeRowBoxIds = puzzle.wordForBox(viewModel.idx, orientation)

    for (activeRowBoxId in activeRowBoxIds) {
      // Ids without a view model, such as inactive boxes, are skipped.
      val viewModelA = boxViewModels[activeRowBoxId] ?: continue

      if (activeRowBoxId == boxId) {
        viewModelA.backgroundColor = focusBoxColor
        viewModelA.hasFocus = true
      } else {
        viewModelA.backgroundColor = activeRowBoxColor
      }
    }

    return this
  }

  fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
    val viewModel = boxViewModels[boxId] ?: return modelWithBoxActivated(boxId)

    // A second tap on the focused box switches between across and down before re-highlighting.
    if (viewModel.hasFocus) {
      orientation =
        if (orientation == CrosswordsOrientation.VERTICAL) {
          CrosswordsOrientation.HORIZONTAL
        } else {
          CrosswordsOrientation.VERTICAL
        }
    }

    return modelWithBoxActivated(boxId)
  }

  fun modelWithCharChange(boxId: String, char: String): PuzzleViewModel {
    boxViewModels[boxId]?.char = char

    return this
  }

  fun modelWithNoFocus(): PuzzleViewModel {
    clearFocus()

    return this
  }

  fun setFillState(state: Map<String, String>) {
    for ((id, viewModel) in boxViewModels) {
      // Boxes missing from the stored map are cleared.
      viewModel.char = state[id] ?: ""
    }
  }

  fun updateScale(scale: Float) {
    this.scale = scale

    val boxRect = puzzle.rect()
    rect =
      Rect(
        (boxRect.left * this.scale).roundToInt(),
        (boxRect.top * this.scale).roundToInt(),
        (boxRect.right * this.scale).roundToInt(),
        (boxRect.bottom * this.scale).roundToInt(),
      )

    puzzle.boxes.forEachIndexed { index, box ->
      if (box.active) {
        val boxRect = box.rect()
        val rect =
          Rect(
            (boxRect.left * this.scale).roundToInt(),
            (boxRect.top * this.scale).roundToInt(),
            (boxRect.right * this.scale).roundToInt(),
            (boxRect.bottom * this.scale).roundToInt(),
          )

        val puzzleBoxViewModel =
          PuzzleBoxViewModel(
            idx = index,
            id = box.id,
            rect = rect,
            backgroundColor = 0,
            hasFocus = false,
            char = "",
          )

        // An existing entry is copied with only its rect replaced, so its character and focus
        // survive a rescale; a fresh entry is used only for a box not yet in the map.
        this.boxViewModels[box.id] =
          this.boxViewModels[box.id]?.copy(rect = rect) ?: puzzleBoxViewModel
      }
    }
  }
}

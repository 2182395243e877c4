/*
 * Draws a crossword grid from a PuzzleViewModel and routes taps and typing back to a
 * PuzzleViewListener. Box rects are in the parent's coordinates, so drawing subtracts and touch
 * handling adds this view's left and top. Keyboard input goes through a 1x1 PuzzleBoxTextView
 * child whose text watcher reports changes for the focused box. update swaps in a new model, syncs
 * that child's text without firing the watcher, raises the keyboard and redraws, while flash
 * briefly tints all boxes and fades the view.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import fi.selbenix.common.utils.currentLooperHandler
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(
  context: Context,
  private var viewModel: PuzzleViewModel,
  showKeyboardDefault: Boolean = true,
) : ViewGroup(context) {
  /**
   * Held weakly so this view does not keep its listener alive; calls are simply dropped once the
   * listener has been collected.
   */
  private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
  private val editText: PuzzleBoxTextView
  private val paint = Paint()
  private val textBoxBounds = Rect()
  /**
   * Weight 500 needs the API 28 overload; older versions fall back to the normal style.
   */
  private val typeFace =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
      Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
  private val textWatcher: PuzzleViewTextWatcher
  private var isFlashing = false

  init {
    setBackgroundColor(viewModel.backgroundColor)

    editText =
      PuzzleBoxTextView(
          context,
          object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun goBack() {
              puzzleViewListener?.get()?.goBack()
            }

            override fun switchOrientation() {
              puzzleViewListener?.get()?.switchOrientation()
            }
          },
        )
        .apply {
          background = null
          setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
          // Typed entry is uppercased, capped at two characters and passed through
          // AlphaNumericInputFilter.
          filters =
            arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(2), AlphaNumericInputFilter())
          setTextColor(Color.BLACK)
          isFocusable = true
          setPadding(0, 0, 0, 0)
          inputType = viewModel.inputType
        }

    // Each text change is reported for whichever box currently has focus; nothing is sent when no
    // box is focused.
    textWatcher =
      PuzzleViewTextWatcher(editText) { text ->
        viewModel.getActiveBoxView()?.id?.let { id ->
          puzzleViewListener?.get()?.charChanged(id, text)
        }
      }

    editText.addTextChangedListener(textWatcher)

    addView(editText)

    // The touch listener is installed only when showKeyboardDefault is set; it consumes every
    // event and acts on finger-up.
    if (showKeyboardDefault) {
      setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP) {
          // Event coordinates are relative to this view; adding left and top puts them in the same
          // space as the box rects.
          handleTap(Offset(event.x + left, event.y + top))
        }

        true
      }
    }
  }

  private fun showKeyboard() {
    editText.requestFocus()

    val imm =
      context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
  }

  fun containsPoint(offset: Offset): Boolean {
    // Same hit test as handleTap, in parent coordinates, but with no side effects.
    for (viewModel in viewModel.boxViewModels.values) {
      if (viewModel.rect.contains(offset.x.toInt(), offset.y.toInt())) {
        return true
      }
    }

    return false
  }

  fun flash() {
    // Set right away so each draw paints every box in the flash tint until the animation ends.
    isFlashing = true

    // After a 300 ms delay, fades alpha from 0 to 1 and back once (two 300 ms passes), then
    // restores full opacity and redraws with normal colors.
    currentLooperHandler().postDelayed({
      val animation =
        AlphaAnimation(0.0f, 1.0f).apply {
          duration = 300L
          repeatMode = AlphaAnimation.REVERSE
          repeatCount = 1

          setAnimationListener(
            object : Animation.AnimationListener {
              override fun onAnimationStart(animation: Animation) {
                // Nothing
              }

              override fun onAnimationEnd(animation: Animation) {
                isFlashing = false
                this@PuzzleView.alpha = 1.0f

                invalidate()
              }

              override fun onAnimationRepeat(animation: Animation) {
                // Nothing
              }
            },
          )
        }

      startAnimation(animation)
    }, 300L)
  }

  fun handleTap(offset: Offset) {
    for (viewModel in viewModel.boxViewModels.values) {
      if (viewModel.rect.contains(offset.x.toInt(), offset.y.toInt())) {
        // Only the first box containing the point is reported before the keyboard is raised.
        puzzleViewListener?.get()?.boxTapped(viewModel.id)

        showKeyboard()

        break
      }
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    for (viewModel in viewModel.boxViewModels.values) {
      if (isFlashing) {
        // Half-transparent yellow, the same value the view model uses for the focused box.
        paint.color = 0x80ffff00.toInt()
      } else {
        paint.color = viewModel.backgroundColor
      }
      val rect = viewModel.rect

      canvas.drawRect(
        (rect.left - left).toFloat(),
        (rect.top - top).toFloat(),
        (rect.right - left).toFloat(),
        (rect.bottom - top).toFloat(),
        paint,
      )

      val width = rect.right - rect.left
      val height = rect.bottom - rect.top

      paint.color = Color.BLACK
      // Text is sized to 70% of the box height and centred from its measured bounds; e.g. a
      // 100x100 box with glyph bounds 40x50 gives offsets 30 and 25, so drawing starts 30 px in
      // with the baseline 75 px below the box top.
      paint.textSize = height * 0.7f
      paint.typeface = typeFace

      val content = viewModel.char

      paint.getTextBounds(content, 0, content.length, textBoxBounds)

      val spaceWidth = (width - textBoxBounds.width()) / 2.0
      val spaceHeight = (height - textBoxBounds.height()) / 2.0

      canvas.drawText(
        content,
        (rect.left - left + spaceWidth).toFloat(),
        (rect.top - top + height - spaceHeight).toFloat(),
        paint,
      )
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // The text field is kept at 1x1 pixel in the corner: it only captures keyboard input, while
    // the boxes themselves are painted in onDraw.
    editText.layout(0, 0, 1, 1)
  }

  fun setListener(listener: PuzzleViewListener) {
    puzzleViewListener = WeakReference(listener)
  }

  fun update(viewModel: PuzzleViewModel) {
    this.viewModel = viewModel

    viewModel.getActiveBoxView()?.let { activeBoxView ->
      editText.removeTextChangedListener(textWatcher)
      editText.setText(activeBoxView.char)
      editText.addTextChangedListener(textWatcher)

      showKeyboard()

      // Cursor goes after the loaded character so the next keystroke appends to it.
      editText.setSelection(editText.text.toString().length)
    }

    invalidate()
  }
}

/*
 * Edit box for one crossword cell that wraps its input connection to turn key presses into
 * navigation: delete on an already empty box asks the listener to go back, and tab asks it to
 * switch orientation.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper

import androidx.appcompat.widget.AppCompatEditText

@SuppressLint("ViewConstructor")
class PuzzleBoxTextView(context: Context, private val listener: PuzzleBoxTextViewListener) : AppCompatEditText(context, null, 0) {

  override fun onCreateInputConnection(outAttrs: EditorInfo): android.view.inputmethod.InputConnection {
    val ic: android.view.inputmethod.InputConnection = super.onCreateInputConnection(outAttrs)!!
    return InputConnection(ic, true)
  }

  inner class InputConnection(target: android.view.inputmethod.InputConnection, mutable: Boolean) : InputConnectionWrapper(target, mutable) {

    override fun sendKeyEvent(event: KeyEvent): Boolean {
      // Read before the event is applied, so a delete that empties the box does not go back; only
      // a second delete on the empty box does.
      val isEmpty = text.toString().isEmpty()
      val success = super.sendKeyEvent(event)
      if (event.action == KeyEvent.ACTION_DOWN) {
        when (event.keyCode) {
          KeyEvent.KEYCODE_DEL -> {
            // Posted so goBack runs after the deletion has been handled.
            post {
              if (isEmpty) {
                listener.goBack()
              }
            }
          }
          KeyEvent.KEYCODE_TAB -> {
            listener.switchOrientation()
          }
        }
      }

      return success
    }
  }

  interface PuzzleBoxTextViewListener {
    fun goBack()
    fun switchOrientation()
  }
}

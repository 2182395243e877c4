/*
 * Keeps an edit field to a single character and reports its text after each change. When the text
 * grows to two or more characters, the watcher detaches itself, keeps only the last character,
 * puts the cursor after it and reattaches. The field is held weakly, so the watcher does not keep
 * the field alive.
 */
package fi.selbenix.maggio.reader.crosswords

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import java.lang.ref.WeakReference

class PuzzleViewTextWatcher(edit: AppCompatEditText, private val textChangedCallback: (String) -> Unit) :
    TextWatcher {
    /**
     * Weak reference: get() returns null once the field is collected.
     */
    private val editText: WeakReference<AppCompatEditText>

    init {
        editText = WeakReference(edit)
    }

    override fun beforeTextChanged(cc: CharSequence?, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(cc: CharSequence?, i: Int, i1: Int, i2: Int) {
        // If view has not focus - get out of here!
        val areEditTextsInUse: Boolean = editText.get()?.hasFocus() ?: true
        if (!areEditTextsInUse) {
            return
        }
        if (cc == null) {
            return
        }
        if (cc.length >= 2) {
            // Detaching first stops setText from re-entering this method.
            editText.get()?.removeTextChangedListener(this)
            editText.get()?.apply {
                // Example: "AB" becomes "B", the newest typed character.
                setText(cc.toString().substring(cc.length - 1, cc.length))
            }
            editText.get()?.setSelection(1)
            editText.get()?.addTextChangedListener(this)
        }
        textChangedCallback(editText.get()?.text.toString())
    }

    override fun afterTextChanged(editable: Editable?) {}
}

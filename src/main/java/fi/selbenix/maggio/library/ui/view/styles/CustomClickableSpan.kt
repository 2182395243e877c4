package fi.selbenix.maggio.library.ui.view.styles

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Marks a range by url while leaving the text's own look and making taps do nothing.
 */
class CustomClickableSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        //Not used
    }

    override fun updateDrawState(ds: TextPaint) {
        //Keep the text's own styling instead of the default link look
    }
}

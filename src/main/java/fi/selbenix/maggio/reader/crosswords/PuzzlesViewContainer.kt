/*
 * A ViewGroup that places no children itself; it only forwards layout changes and touch releases
 * to the supplied callbacks.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val onLayoutCallback: () -> Unit,
    private val onFocusReceived: () -> Unit
) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Fires only when this view's bounds changed, not on every layout pass.
        if (changed) {
            onLayoutCallback()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            onFocusReceived()
        }
        // Returns false, so the event is never reported as consumed here.
        return false
    }
}

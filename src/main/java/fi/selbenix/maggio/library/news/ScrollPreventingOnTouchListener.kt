package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Takes the touches of a horizontal row so that the row does not scroll.
 */
class ScrollPreventingOnTouchListener : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean = true
}

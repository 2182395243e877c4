/*
 * A frame layout that watches touches passing to its children and lets an optional tapHandler
 * claim short taps. A down records the time, and an up that comes soon enough is offered to
 * tapHandler, whose true result intercepts the gesture.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    var tapHandler: ((ev: MotionEvent?) -> Boolean)? = null
    private var startClickTime = 0L

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                startClickTime = System.currentTimeMillis()
                return super.onInterceptTouchEvent(ev)
            }
            MotionEvent.ACTION_UP -> {
                // With a 100 ms tap timeout, an up 250 ms after the down counts as a tap and one
                // at 300 ms does not; with no handler set, the result is false.
                if (System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3) {
                    return tapHandler?.invoke(ev) ?: false
                }
                return super.onInterceptTouchEvent(ev)
            }
            else -> {
                return super.onInterceptTouchEvent(ev)
            }
        }
    }
}

/*
 * Classifies a single touch gesture, starting from its down point, and reports the result to an
 * optional TouchConnection. Returning true disallows parent interception. Vertical travel past the
 * paging slop locks the gesture as vertical. Horizontal travel past half the slop, before any
 * vertical lock, hands the gesture back. The start point and vertical flag persist between calls,
 * so events must arrive in order from ACTION_DOWN.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.ViewConfiguration

import kotlin.math.abs

internal class InterceptListener(context: Context, private val touchConnection: TouchConnection?) {
    private val touchSlop = ViewConfiguration.get(context).scaledPagingTouchSlop
    private var initialTouch: Point? = null
    private var isDraggingVertically = false

    @Suppress("unused")
    fun shouldDisallowTouchIntercept(event: MotionEvent): Boolean {
        val touch = initialTouch

        // Multi-pointer events always disallow interception, whatever their action.
        if (event.pointerCount > 1) return true;

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialTouch = Point(event.x.toInt(), event.y.toInt())
                touchConnection?.type = TouchConnection.Type.PENDING
                return true
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                initialTouch = null
                isDraggingVertically = false
                touchConnection?.type = TouchConnection.Type.NONE
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with no recorded start, such as one after release, is not claimed.
                if (touch == null) return false
                val x = event.x.toInt()
                val y = event.y.toInt()
                val dX = abs(x - touch.x)
                val dY = abs(y - touch.y)
                if (dY > touchSlop)  {
                    isDraggingVertically = true
                    touchConnection?.type = TouchConnection.Type.VERTICAL_HANDLED
                }
                // Example: with a slop of 16, a 9-pixel horizontal move exceeds 16 / 2 = 8 and
                // releases the gesture unless vertical dragging was already set.
                if (dX > touchSlop / 2 && !isDraggingVertically) {
                    initialTouch = null
                    isDraggingVertically = false
                    touchConnection?.type = TouchConnection.Type.UNHANDLED
                    return false
                }
                return true
            }
            else -> {
                touchConnection?.type = TouchConnection.Type.NONE
                return true
            }
        }
    }
}

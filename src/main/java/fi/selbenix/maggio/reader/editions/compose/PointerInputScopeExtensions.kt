/*
 * Turns raw pointer input into pan, zoom, fling, tap and double-tap callbacks. Each
 * awaitEachGesture pass starts from the first down, which updates the tap counting. A loop then
 * reads pointer events until no pointer is pressed, and the result picks a fling, a double tap or
 * a delayed single tap. Tap count, last tap time and the pending tap job are declared outside the
 * per-gesture block, so consecutive gestures share them.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun PointerInputScope.detectZoomGesturesAndFling(
    connection: TouchConnection,
    panZoomLock: Boolean = false,
    onZoom: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (velocity: Velocity) -> Unit,
    onPan: (Offset) -> Unit,
    onTap: (Offset) -> Unit,
    onDoubleTap: (Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (Boolean) -> Unit,
) {
    // The enclosing scope lets the delayed single-tap job outlive one gesture pass, so that a
    // later down can cancel it.
    coroutineScope {
        var tapCount = 0
        var tapPosition = Offset.Zero
        var lastTapTimeMillis = 0L
        var tapJob: Job? = null
        var isDoubleTap = false
        var isZooming = false
        val doubleTapTimeout = 250L

        awaitEachGesture {
            onTouched()
            val down = awaitFirstDown(requireUnconsumed = false)
            val downTimeMillis = down.uptimeMillis
            // Taps that follow each other within the timeout count towards a double tap
            if (downTimeMillis - lastTapTimeMillis < doubleTapTimeout) {
                tapCount++
            } else {
                tapCount = 1
            }
            tapPosition = down.position
            // For example, a single tap whose down was at 1000 ms, followed by a down at 1200 ms,
            // gives 200 < 250, so tapCount becomes 2 and this gesture is treated as a double tap.
            isDoubleTap = tapCount >= 2
            // A new down cancels any pending single tap, so the first tap of a double tap never
            // reaches onTap.
            tapJob?.cancel()
            tapJob = null
            isZooming = false

            val touchSlop = viewConfiguration.touchSlop
            val velocityTracker = VelocityTracker()
            velocityTracker.addPosition(down.uptimeMillis, down.position)
            var pan = Offset.Zero
            var pastTouchSlop = false

            do {
                val event = awaitPointerEvent()
                // A change consumed by another handler ends this gesture's loop early.
                if (event.changes.any { it.isConsumed }) break
                if (event.changes.size > 1) isZooming = true
                val panChange = event.calculatePan()
                if (!pastTouchSlop) {
                    pan += panChange
                    // A second pointer passes the slop at once, so a pinch starts without waiting
                    // for movement.
                    pastTouchSlop = pan.getDistance() > touchSlop || isZooming
                }
                if (pastTouchSlop) {
                    if (isZooming) {
                        val rotationChange = if (panZoomLock) 0f else event.calculateRotation()
                        onZoom(
                            event.calculateCentroid(useCurrent = false),
                            panChange,
                            event.calculateZoom(),
                            rotationChange,
                        )
                    } else {
                        onPan(panChange)
                    }
                    // After the slop, moved changes are consumed so other pointer handlers see
                    // them as already used.
                    event.changes.forEach { change ->
                        if (change.positionChanged()) change.consume()
                    }
                }
                // Velocity follows only the pointer that went down first.
                event.changes.firstOrNull { it.id == down.id }?.let {
                    velocityTracker.addPosition(it.uptimeMillis, it.position)
                }
            } while (event.changes.any { it.pressed })

            if (pastTouchSlop) {
                // A drag or pinch resets the count, so the next tap starts a fresh sequence.
                tapCount = 0
                if (!isZooming) {
                    onFling(velocityTracker.calculateVelocity())
                }
            } else if (isDoubleTap) {
                tapCount = 0
                onDoubleTap(tapPosition)
            } else {
                // Only single taps record a time, and it is the down time, so the double-tap
                // window runs from down to down.
                lastTapTimeMillis = downTimeMillis
                // A single tap is reported only if no second tap follows in time
                tapJob = this@coroutineScope.launch {
                    delay(doubleTapTimeout)
                    onTap(tapPosition)
                }
            }
            // Reports whether the gesture moved past the slop, meaning it was a drag or pinch
            // rather than a tap.
            onInteractionFinished(pastTouchSlop)
        }
    }
}

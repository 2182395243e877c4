/*
 * Runs one pointer gesture from the first down until every pointer lifts, sorting it into a tap,
 * double tap, pan, zoom or fling and reporting it through the callbacks. State that spans gestures
 * lives in the Ref holders the caller passes in: tap time, count and position, the pending tap
 * job, skipFling and isZooming. The caller must reuse the same refs across calls. Motion adds up
 * until it passes the touch slop; after that each event goes out as a pan or zoom and its moved
 * changes are consumed. Their velocity drives a fling on release unless a zoom or double tap set
 * skipFling.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Suppress("NestedBlockDepth", "CyclomaticComplexMethod", "LongMethod", "LoopWithTooManyJumpStatements")
internal suspend fun AwaitPointerEventScope.detectZoomGesturesAndFlingHandler(
    onTouched: () -> Unit,
    tapPosition: Ref.ObjectRef<Offset>,
    lastTapTime: Ref.LongRef,
    doubleTapTimeout: Long,
    tapCount: Ref.IntRef,
    skipFling: Ref.BooleanRef,
    tapJob: Ref.ObjectRef<Job?>,
    onDoubleTap: (Offset) -> Unit,
    coroutineScope: CoroutineScope,
    touchConnection: TouchConnection,
    panZoomLock: Boolean,
    isZooming: Ref.BooleanRef,
    onPan: (pan: Offset) -> Unit,
    onZoom: (position: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (velocity: Velocity) -> Unit,
    onTap: (Offset) -> Unit,
    onInteractionFinished: (InteractionType?) -> Unit
) {
    // Overwritten as the gesture moves on; only the last value reaches onInteractionFinished.
    var interactionType: InteractionType? = null

    // Running rotation in degrees, zoom factor and pan since the down, used only to decide when
    // the touch slop is passed.
    var rotation = 0f
    var zoom = 1f
    var pan = Offset.Zero
    var pastTouchSlop = false
    val touchSlop = viewConfiguration.touchSlop
    var lockedToPanZoom = false

    val velocityTracker = VelocityTracker()

    val down = awaitFirstDown(requireUnconsumed = false)
    onTouched()
    val eventTimeNanos = down.uptimeMillis

    tapPosition.element = down.position
    // Counts downs that follow the previous down within doubleTapTimeout, e.g. a last tap at 1000,
    // timeout 300 and this down at 1200 gives 200 ≤ 300, so the count rises.
    if (eventTimeNanos - lastTapTime.element <= doubleTapTimeout) {
        tapCount.element++
    } else {
        tapCount.element = 1
    }
    lastTapTime.element = eventTimeNanos

    // On a second quick down, the pending single-tap job is cancelled and skipFling is set so
    // release does not fling. The count resets to 0, so a third tap starts a new sequence.
    if (tapCount.element == 2) {
        skipFling.element = true
        tapJob.element?.cancel()
        interactionType = InteractionType.DoubleTap
        onDoubleTap(tapPosition.element)
        tapCount.element = 0
    } else {
        interactionType = InteractionType.Tap
        // The Job is kept in tapJob so a later double tap, pan, zoom, move or fling can cancel it.
        tapJob.element = coroutineScope.launch {
            awaitTapTimeout(
                doubleTapTimeout = doubleTapTimeout,
                onTap = onTap,
                tapPosition = tapPosition,
            )
        }
    }

    var event = awaitPointerEvent()
    // Without a connected handler, only events nobody else has consumed are processed.
    var canConsume = when (touchConnection.type) {
        TouchConnection.Type.NONE -> event.changes.none { it.isConsumed }
        TouchConnection.Type.UNHANDLED -> true
        TouchConnection.Type.VERTICAL_HANDLED -> false
        TouchConnection.Type.PENDING -> true
    }

    continueEventLoop@ do {

        if (canConsume) {
            val zoomChange = event.calculateZoom()
            val rotationChange = event.calculateRotation()
            val panChange = event.calculatePan()

            // While the connection is PENDING nothing accumulates, so pastTouchSlop stays false
            // and no pan or zoom is sent.
            if (!pastTouchSlop && touchConnection.type != TouchConnection.Type.PENDING) {
                zoom *= zoomChange
                rotation += rotationChange
                pan += panChange

                val centroidSize = event.calculateCentroidSize(useCurrent = false)
                // Turns the zoom into pixels at the centroid size, e.g. zoom 1.1 with size 100
                // gives 10, which is then compared with touchSlop.
                val zoomMotion = abs(1 - zoom) * centroidSize
                // Arc length in pixels for the accumulated degrees at the centroid size.
                val rotationMotion = abs(rotation * PI.toFloat() * centroidSize / 180f)
                val panMotion = pan.getDistance()

                if (zoomMotion > touchSlop ||
                    rotationMotion > touchSlop ||
                    panMotion > touchSlop
                ) {
                    pastTouchSlop = true
                    // Rotation is ignored for the rest of the gesture only if panZoomLock is on
                    // and the rotation stayed under the slop.
                    lockedToPanZoom = panZoomLock && rotationMotion < touchSlop
                }
            }

            if (pastTouchSlop) {
                val centroid = event.calculateCentroid(useCurrent = false)
                val effectiveRotation = if (lockedToPanZoom) 0f else rotationChange
                // Once isZooming is set, even pure pan events go to onZoom, so a gesture that
                // started as a zoom never switches back to panning.
                if (!isZooming.element && effectiveRotation == 0f && zoomChange == 1f && panChange != Offset.Zero) {
                    interactionType = InteractionType.Pan(centroid)
                    onPan(panChange)
                    tapJob.element?.cancel()
                    tapCount.element = 0
                } else if (effectiveRotation != 0f || zoomChange != 1f || panChange != Offset.Zero) {
                    interactionType = InteractionType.Zoom(centroid)
                    onZoom(centroid, panChange, zoomChange, effectiveRotation)
                    isZooming.element = true
                    skipFling.element = true
                    tapJob.element?.cancel()
                    tapCount.element = 0
                }

                // Only moved changes are consumed and fed to the velocity tracker, and any
                // movement cancels the pending tap.
                event.changes.forEach { change ->
                    if (change.positionChange() != Offset.Zero) {
                        change.consume()
                        velocityTracker.addPosition(change.uptimeMillis, change.position)

                        tapJob.element?.cancel()
                        tapCount.element = 0
                    }
                }
            }
        }

        // Stops when events belong to another handler or all pointers are up.
        if (!canConsume || event.changes.all { !it.pressed }) {
            break@continueEventLoop
        }
        event = awaitPointerEvent()
        // Re-evaluated for each event, so a change of touchConnection.type mid-gesture applies
        // from the next event.
        when (touchConnection.type) {
            TouchConnection.Type.NONE -> canConsume = event.changes.none { it.isConsumed }
            TouchConnection.Type.UNHANDLED -> canConsume = true
            TouchConnection.Type.VERTICAL_HANDLED -> canConsume = false
            TouchConnection.Type.PENDING -> canConsume = true
        }
    } while (true)

    // Float.MAX_VALUE bounds leave the velocity unclamped; with no recorded moves it is zero and
    // no fling follows.
    val velocity = velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))
    if (!skipFling.element && (velocity.x != 0f || velocity.y != 0f)) {
        interactionType = InteractionType.Fling
        onFling(velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)))
        tapJob.element?.cancel()
    }

    interactionType?.let(onInteractionFinished)
    // Cleared so the next gesture starts without fling suppression or zoom mode, while the tap
    // refs carry over.
    skipFling.element = false
    isZooming.element = false
}

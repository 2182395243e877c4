/*
 * Turns pointer gestures into page-state updates: as a suspend function of PointerInputScope, it
 * runs zoom-and-fling detection over the touch connection and forwards each callback to the state.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.input.pointer.PointerInputScope

internal class EditionsReaderPagesSwiperClosure1x1(
    private val touchConnection: TouchConnection,
    private val state: EditionsReaderPagesSate
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectZoomGesturesAndFling(
            connection = touchConnection,
            onZoom = { centroid, pan, zoom, _ -> state.onZoom(centroid, zoom, pan) },
            onFling = { velocity -> state.onFling(velocity) },
            onPan = { state.onDrag(it) },
            onTap = { },
            onDoubleTap = { centroid -> state.onDoubleTap(centroid) },
            onTouched = { state.onTouched() },
            onInteractionFinished = { dragged -> state.moveToStablePosition(if (dragged) InteractionType.Fling else InteractionType.Tap) }
        )
    }
}

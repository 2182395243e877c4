package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.input.pointer.PointerInputScope

internal class EditionsReaderPagesSwiperClosure1x1(
    private val touchConnection: TouchConnection,
    private val state: EditionsReaderPagesSate
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectZoomGesturesAndFling(
            touchConnection = touchConnection,
            onGesture = { centroid, pan, zoom, _ -> state.onZoom(centroid, zoom, pan) },
            onFling = { velocity -> state.onFling(velocity) },
            onDrag = { state.onDrag(it) },
            onTap = { },
            onDoubleTap = { centroid -> state.onDoubleTap(centroid) },
            onTouch = { state.onTouched() },
            onInteractionEnd = { state.moveToStablePosition(it) }
        )
    }
}

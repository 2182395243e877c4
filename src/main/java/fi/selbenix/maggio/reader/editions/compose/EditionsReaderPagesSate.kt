/*
 * Holds the paging state of the editions reader: the current position, a Compose-observable
 * layout, and a behavior object that animates between positions. rememberPagesState builds the
 * state once, choosing the starting item from edge, and the saver rebuilds it after recreation.
 * Gesture handlers replace layoutInfo.value with a new layout derived from the old one. Navigation
 * methods work out neighbouring positions from the spreads' attributes and snapping points.
 * Position changes go out through a one-slot shared flow, which a collector started in init reads
 * as distinct values only.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior {
    val flingBehavior = rememberSplineBasedDecay<Offset>()
    // Keyed only on the decay spec, so a new scope or context alone does not rebuild the behavior.
    return remember(flingBehavior) {
        LazyLayoutBehavior(
            flingSpec = flingBehavior,
            scope = scope,
            context = context,
        )
    }
}

@Composable
public fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    edge: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(
        scope = rememberCoroutineScope(),
        context = LocalContext.current
    ),
    provider: EditionsReaderImageProvider = EditionsReaderImageProvider(
        LocalDensity.current.density,
    ),
): MutableState<EditionsReaderPagesSate> {
    // This scope belongs to the composition and is cancelled when rememberPagesState leaves it,
    // which stops the collector started in init.
    val scope = rememberCoroutineScope()
    // A new LayoutInfo is built on every recomposition, but only the initial lambda below uses it.
    val layoutInfo = LayoutInfo(
        swiperSize = windowSize,
        model = model,
    )
    // An edge outside 0 until contentIds.size, such as -1, falls back to the first content id; an
    // empty contentIds makes first() throw.
    val initialPosition = if (edge >= 0 && edge < model.contentIds.size) {
        Position(modelItemId = model.contentIds[edge]) } else {
        Position(modelItemId = model.contentIds.first())
    }
    // The saver is built from the current arguments, so a restored state uses today's model and
    // window size with only the saved position.
    return rememberSaveable(
        stateSaver = EditionsReaderPagesSateSaver(
            model,
            windowSize,
            behavior,
            scope,
            provider,
        ),
    ) {
        mutableStateOf(
            EditionsReaderPagesSate(
                currentPosition = initialPosition,
                layoutInfo = layoutInfo,
                behavior = behavior,
                scope = scope,
                imageProvider = provider
            )
        )
    }
}

class EditionsReaderPagesSate(
    currentPosition: Position,
    layoutInfo: LayoutInfo,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    val imageProvider: EditionsReaderImageProvider,
) {
    /**
     * A plain var rather than Compose state, so changing it alone causes no recomposition; only
     * layoutInfo is observed.
     */
    var currentPosition: Position = currentPosition
    val layoutInfo: MutableState<LayoutInfo> = mutableStateOf(layoutInfo)

    /**
     * With replay 0, one extra buffer slot and DROP_OLDEST, emit never suspends. A late subscriber
     * sees no earlier positions, and a slow collector only gets the newest one.
     */
    private val currentPositionMutableSharedFlow = MutableSharedFlow<Position>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val currentPositionSharedFlow: SharedFlow<Position> = currentPositionMutableSharedFlow.asSharedFlow()
    /**
     * Same buffering as the position flow; internal so only this module can emit spread indexes.
     */
    internal val currentSpreadIndexMutableSharedFlow = MutableSharedFlow<Int>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val currentSpreadIndexSharedFlow: SharedFlow<Int> = currentSpreadIndexMutableSharedFlow.asSharedFlow()

    /**
     * Only goToPositionFromTapOnGrid sets this here, to Tap, just before the move is published.
     */
    var latestGesture: EditionsReaderGesture = EditionsReaderGesture.None

    init {
        // Moves to the initial item when the object is built, before the position collector is
        // started.
        behavior.moveToCurrentItem(this)

        // distinctUntilChanged drops a publish that repeats the previous position, so tapping the
        // same grid item twice is handled once.
        scope.launchWithOuterScope {
            currentPositionSharedFlow
                .distinctUntilChanged()
                .collect(EditionsReaderPagesSateClosure1x1(this@EditionsReaderPagesSate))
        }
    }

    /**
     * Counts spreads in the layout, not content ids, so a two-page spread counts as one.
     */
    val numItems: Int
        get() = layoutInfo.value.spreads.size

    /**
     * Returns null when the position maps to an ad slot; see indexToContentIndex.
     */
    fun contentIndexForPosition(currentPosition: Position): Int? {
        return indexToContentIndex(indexForPosition(currentPosition))
    }

    val layoutOffset: Offset
        get() = layoutInfo.value.offsetState.value

    /**
     * Builds the visible window in layout coordinates, widened by extraMargin on every side. For
     * example, offset (100, 0), maxWidth 1080, maxHeight 1920 and margin 50 give (50, -50, 1230,
     * 1970).
     */
    fun getBoundaries(
        constraints: Constraints,
        extraMargin: Int = 50,
    ): Rect {
        return Rect(
            layoutOffset.x - extraMargin,
            layoutOffset.y - extraMargin,
            layoutOffset.x + constraints.maxWidth + extraMargin,
            layoutOffset.y + constraints.maxHeight + extraMargin
        )
    }

    // 2 when any item has two snapping points, otherwise 1
    private val numSnappingPointsPerSpread: Int
        get() {
            val layout = layoutInfo.value
            // Recomputed on every read by scanning the attributes, so a layout change is picked up
            // without caching.
            val numSnappingPoints = layout.attributes.find { it.snappingPoints.size == 2 }?.snappingPoints?.size
            return numSnappingPoints ?: 1
        }

    fun spreadIndexForPosition(currentPosition: Position): Int {
        // Returns the index of the first attributes entry holding the id. An unknown id is logged
        // and treated as spread 0.
        val index = layoutInfo.value.attributes.indexOfFirst {
            it.ids.contains(currentPosition.modelItemId)
        }
        if (index == -1) {
            Log.error("Position $currentPosition not found in attributes")
            return 0
        }
        return index
    }

    /**
     * In two-snap mode the result is the id's index in the flat id list, one per page; otherwise
     * it is the spread index. With ids [a, b, c] and attributes [[a], [b, c]], position c gives 2
     * in two-snap mode and 1 otherwise.
     */
    fun indexForPosition(currentPosition: Position): Int {
        val layout = layoutInfo.value

        val allPositions = layout.ids
        val index = layout.attributes.indexOfFirst {
            it.ids.contains(currentPosition.modelItemId)
        }
        val posIndex = allPositions.indexOf(currentPosition.modelItemId)
        if (index == -1 || posIndex == -1) {
            Log.error("Position $currentPosition not found in attributes")
            return 0
        }

        return when (numSnappingPointsPerSpread) {
            2 -> {
                posIndex
            }
            else -> {
                index
            }
        }
    }

    fun indexToContentIndex(index: Int): Int? {
        // One flag per index: an Ad adds true, a Spread adds two falses (one per page), anything
        // else one false. The content index is the count of false flags before index. For [Spread,
        // Ad, Spread] the flags are [f, f, t, f, f]; index 3 gives 2 and index 2 gives null. An
        // index beyond the list throws.
        val accumulatingList = mutableListOf<Boolean>()
        layoutInfo.value.spreads.forEach { spread ->
            if (spread is EditionsSpreadModel.Ad) {
                accumulatingList.add(true)
            } else if (spread is EditionsSpreadModel.Spread) {
                accumulatingList.addAll(listOf(false, false))
            } else {
                accumulatingList.add(false)
            }
        }
        if (accumulatingList[index]) {
            return null
        } else {
            var contentIndex = 0
            for (i in 0 until index) {
                if (!accumulatingList[i]) {
                    contentIndex++
                }
            }
            return contentIndex
        }
    }

    val spreads: List<EditionsSpreadModel>
        get() = layoutInfo.value.spreads

    val swiperSize: IntSize
        get() = layoutInfo.value.swiperSize

    fun updateSize(newSize: IntSize) {
        // Relayouts for the new size around currentPosition, so the same item stays in view.
        layoutInfo.value = layoutInfo.value.layoutWithSize(newSize, currentPosition)
    }

    /**
     * The position is set before moving and publishing, because both read currentPosition.
     */
    fun goToPositionFromTapOnGrid(position: Position) {
        currentPosition = position
        latestGesture = EditionsReaderGesture.Tap
        behavior.moveToCurrentItem(this)
        publishCurrentPosition()
    }

    /**
     * Only computes the next position; currentPosition is unchanged and nothing is published. At
     * the end the index is clamped, so the last item returns itself.
     */
    fun nextPosition(): Position {
        val layout = layoutInfo.value
        val allPositions = layout.ids
        val spreadIndex = layout.attributes.indexOfFirst {
            it.ids.contains(currentPosition.modelItemId)
        }
        val positionIndex = allPositions.indexOf(currentPosition.modelItemId)
        if (spreadIndex == -1 || positionIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }
        val nextPosition = when (numSnappingPointsPerSpread) {
            // One snap per spread: step to the first id of the next spread.
            1 -> {
                val nextSpreadIndex = spreadIndex + 1
                val lastSpreadIndex = layout.attributes.size - 1
                val safeSpreadIndex = if (nextSpreadIndex > lastSpreadIndex) {
                    lastSpreadIndex
                } else {
                    nextSpreadIndex
                }
                Position(layout.attributes[safeSpreadIndex].ids.first())
            }
            else -> {
                // Zoomed in two-snap mode steps a whole spread and lands on the next spread's
                // first page; on the last spread it stays put.
                if (layout.attributes[spreadIndex].zoom > 1) { // Zoomed
                    val nextPanelSpreadIndex = spreadIndex + 1
                    val lastPanelSpreadIndex = layout.attributes.size - 1
                    val safePanelSpreadIndex = if (nextPanelSpreadIndex > lastPanelSpreadIndex) {
                        lastPanelSpreadIndex
                    } else {
                        nextPanelSpreadIndex
                    }
                    if (spreadIndex == safePanelSpreadIndex) {
                        currentPosition
                    } else {
                        val nextPosition = layout.attributes[safePanelSpreadIndex].ids.first()
                        Position(nextPosition)
                    }
                } else { // Not zoomed
                    // Not zoomed in two-snap mode steps one page through the flat id list. For
                    // example, from b in [a, b, c] it returns c.
                    val nextSpreadIndex = positionIndex + 1
                    val lastSpreadIndex = allPositions.size - 1
                    val safeSpreadIndex = if (nextSpreadIndex > lastSpreadIndex) {
                        lastSpreadIndex
                    } else {
                        nextSpreadIndex
                    }
                    Position(allPositions[safeSpreadIndex])
                }
            }
        }
        return nextPosition
    }

    /**
     * Mirrors nextPosition: it computes only, clamps at index 0, and leaves currentPosition
     * unchanged.
     */
    fun previousPosition(): Position {
        val layout = layoutInfo.value
        val allPositions = layout.ids
        val spreadIndex = layout.attributes.indexOfFirst {
            it.ids.contains(currentPosition.modelItemId)
        }
        val positionIndex = allPositions.indexOf(currentPosition.modelItemId)
        if (spreadIndex == -1 || positionIndex == -1) {
            Log.error("Current position not found in attributes")
            return currentPosition
        }
        val previousPosition = when (numSnappingPointsPerSpread) {
            1 -> {
                val previousSpreadIndex = spreadIndex - 1
                val firstSpreadIndex = 0
                val safeSpreadIndex = if (previousSpreadIndex < firstSpreadIndex) {
                    firstSpreadIndex
                } else {
                    previousSpreadIndex
                }
                Position(layout.attributes[safeSpreadIndex].ids.first())
            }
            else -> {
                if (layout.attributes[spreadIndex].zoom > 1) { // Zoomed
                    val previousPanelSpreadIndex = spreadIndex - 1
                    val firstPanelSpreadIndex = 0
                    val safePanelSpreadIndex = if (previousPanelSpreadIndex < firstPanelSpreadIndex) {
                        firstPanelSpreadIndex
                    } else {
                        previousPanelSpreadIndex
                    }
                    if (spreadIndex == safePanelSpreadIndex) {
                        currentPosition
                    } else {
                        // Takes last() so a zoomed step back lands on the page of the previous
                        // spread that sits next to the current one.
                        val nextPosition = layout.attributes[safePanelSpreadIndex].ids.last()
                        Position(nextPosition)
                    }
                } else { // Not zoomed
                    val previousSpreadIndex = positionIndex - 1
                    val firstSpreadIndex = 0
                    val safeSpreadIndex = if (previousSpreadIndex < firstSpreadIndex) {
                        firstSpreadIndex
                    } else {
                        previousSpreadIndex
                    }
                    Position(allPositions[safeSpreadIndex])
                }
            }
        }
        return previousPosition
    }

    /**
     * Fling settles without a focus point; Pan and Zoom pass their centroid; taps leave settling
     * to their own handlers.
     */
    internal fun moveToStablePosition(interactionType: InteractionType) {
        when (interactionType) {
            InteractionType.Fling -> {
                behavior.moveToStablePosition(this)
            }
            is InteractionType.Pan -> {
                behavior.moveToStablePosition(this, interactionType.centroid)
            }
            is InteractionType.Zoom -> {
                behavior.moveToStablePosition(this, interactionType.centroid)
            }
            InteractionType.Tap, InteractionType.DoubleTap -> {
                // no-op
            }
        }
    }

    /**
     * A single-id spread gives its rect centre. In a two-id spread, the first id gives the centre
     * of the left half and the second the centre of the right half. For a rect from x 0 to 1000,
     * that is x 250 and x 750. A third id is logged and falls back to the current offset.
     */
    fun centerPointForPosition(position: Position): Offset {
        val attributes = layoutInfo.value.attributes.find { it.ids.contains(position.modelItemId) }
        if (attributes == null) {
            Log.error("No attributes found for position $position")
            return layoutOffset
        }
        if (attributes.ids.size == 1) {
            return attributes.rect.center
        }
        val itemIndex = attributes.ids.indexOf(position.modelItemId)
        if (itemIndex == -1) {
            Log.error("Position $position not found in attributes")
            return layoutOffset
        }

        return when (itemIndex) {
            0 -> Offset(
                attributes.rect.width / 4 + attributes.rect.centerLeft.x,
                attributes.rect.centerLeft.y
            )
            1 -> Offset(
                attributes.rect.centerRight.x - attributes.rect.width / 4,
                attributes.rect.centerRight.y
            )
            else -> {
                Log.error("Position $position not found in attributes")
                layoutOffset
            }
        }
    }

    /**
     * Returns the x offset to snap to. A zoomed spread with no horizontal padding clamps the
     * offset into [rect.left, rect.right - swiper width]. For example, right 2000, width 1000 and
     * offset 1500 give 1000. Otherwise it takes the item's own snapping point, or the only one
     * when a spread has a single point.
     */
    fun snapPointForPosition(position: Position): Float {
        val attributes = layoutInfo.value.attributes.find { it.ids.contains(position.modelItemId) }
        if (attributes == null) {
            Log.error("No attributes found for position $position")
            return layoutOffset.x
        } else if (attributes.zoom > 1f && attributes.padding.width == 0f) {
            return if (layoutOffset.x < attributes.rect.left) {
                attributes.rect.left
            } else {
                val maxX = attributes.rect.right - layoutInfo.value.swiperSize.width
                if (layoutOffset.x > maxX) {
                    maxX
                } else {
                    layoutOffset.x
                }
            }
        } else {
            val snappingPoints = attributes.snappingPoints
            if (snappingPoints.isEmpty()) {
                Log.error("No snapping points found for position $position")
                return layoutOffset.x
            }
            val itemIndex = attributes.ids.indexOf(position.modelItemId)
            if (itemIndex == -1) {
                Log.error("Position $position not found in attributes")
                return layoutOffset.x
            }
            val snappingPoint = when {
                snappingPoints.size == 1 -> snappingPoints.first()
                else -> snappingPoints[itemIndex]
            }
            return snappingPoint
        }
    }

    fun updateModel(viewModel: EditionsReaderModel) {
        // Rebuilds the layout for the new model around currentPosition.
        layoutInfo.value = layoutInfo.value.layoutWithUpdateModel(viewModel, currentPosition)
    }

    fun onTouched() {
        // Cancels any running animation so that the touch takes over from it.
        behavior.cancelCurrentJob()
    }

    fun onZoom(centroid: Offset, zoom: Float, dragDistance: Offset) {
        behavior.cancelCurrentJob()
        // The requested zoom is capped at the behavior's limit before the new layout is built.
        val limitedZoom = min(zoom, behavior.maxZoomBeforeBounce(this))
        layoutInfo.value = layoutInfo.value.layoutInfoWithZoom(centroid, limitedZoom, dragDistance)
    }

    fun onDrag(dragDistance: Offset) {
        // Unlike onZoom, this does not cancel the behavior's job.
        layoutInfo.value = layoutInfo.value.layoutInfoWithPan(dragDistance)
    }

    fun onFling(jerk: Velocity) {
        behavior.onFling(jerk, this)
    }

    fun onDoubleTap(position: Offset) {
        // Ignored while an animation runs or when the tap is outside a zoomable item.
        if (behavior.isRunning()) {
            return
        }
        if (!layoutInfo.value.offsetIsInAZoomableItem(position)) {
            return
        }
        behavior.toggleZoomWithAnimation(position, this)
    }

    fun resetZoom() {
        layoutInfo.value = layoutInfo.value.resetZoom()
    }

    /**
     * The getter reads the layout's offset state; the setter replaces the whole layout with one at
     * the new offset.
     */
    var offset: Offset
        get() = layoutOffset
        set(offset) {
            layoutInfo.value = layoutInfo.value.layoutInfoWithOffset(offset)
        }

    /**
     * Uses the first spread whose rect contains the point: left of centre gives the first id,
     * otherwise the last id, so single-id spreads give that id either way. A point outside every
     * spread returns currentPosition.
     */
    fun positionAt(position: Offset): Position {
        val layout = layoutInfo.value
        val spreadIndex = layout.attributes.indexOfFirst {
            it.rect.contains(position)
        }
        if (spreadIndex == -1) {
            Log.error("No spread found at $position")
            return currentPosition
        }
        val spreadModel = layout.attributes[spreadIndex]
        return if (position.x < spreadModel.rect.center.x) {
            Position(spreadModel.ids.first())
        } else {
            Position(spreadModel.ids.last())
        }
    }

    fun publishCurrentPosition() {
        // Emits asynchronously in the state's scope; because of the one-slot buffer, a quick
        // series of publishes may deliver only the latest.
        scope.launchWithOuterScope {
            currentPositionMutableSharedFlow.emit(currentPosition)
        }
    }
}

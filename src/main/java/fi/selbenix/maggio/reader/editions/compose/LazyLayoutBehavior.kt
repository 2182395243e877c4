/*
 * Drives page snapping and zoom for a paged reader layout by reading and writing an
 * EditionsReaderPagesSate. onFling records a horizontal swipe direction when the view is not
 * inside a settled zoomed item. Otherwise it runs a decay animation that pans the zoomed item and
 * clamps it at that item's edges. moveToStablePosition settles a gesture: it leaves a settled zoom
 * alone, bounces zoom back into range, or picks the current, next or previous position and springs
 * the x offset to its snap point, using up the stored fling direction. The running animation is
 * tracked in currentJob, and zoom changes animate by blending every item's zoom and rect between
 * two LayoutInfo values.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.Context
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.maggio.reader.util.zoomFactor
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coordinates scrolling and zooming between the layout of the
 * pages and the pages state. After a scroll event has finished
 * it decides which item to move to and animates the layout there.
 */
class LazyLayoutBehavior(
    internal val flingSpec: DecayAnimationSpec<Offset>,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    /**
     * Set by onFling and read by moveToStablePosition, which resets it to None after using it; a
     * positive x velocity records Left.
     */
    private var fling = Fling.None
    /**
     * The animation coroutine started most recently; isRunning reports whether it is still active,
     * and cancelCurrentJob stops and clears it.
     */
    private var currentJob: Job? = null

    enum class Fling {
        Left, Right, None
    }

    /**
     * The limit comes from the largest item at zoom exactly 1: 32,000 divided by its longer side,
     * but never below 1. For example, a longer side of 4000 gives 8. If no item is at zoom 1, the
     * limit is 4.
     */
    private fun maxZoom(sate: EditionsReaderPagesSate): Float {
        return sate.layoutInfo.value.attributes
            .filter { it.zoom == 1f }
            .maxByOrNull { max(it.rect.width, it.rect.height) }
            ?.run { max(32_000f / max(rect.width, rect.height), 1f) }
            ?: 4f
    }

    private fun zoomIsAboveMaxZoom(sate: EditionsReaderPagesSate): Boolean {
        // maxZoom is recomputed for each item checked, so the limit follows the current layout.
        return sate.layoutInfo.value.attributes.firstOrNull { it.zoom > maxZoom(sate) } != null
    }

    private fun zoomIsBelowMinZoom(sate: EditionsReaderPagesSate): Boolean {
        // Any item below zoom 1 counts as zoomed out past the minimum.
        return sate.layoutInfo.value.attributes.firstOrNull { it.zoom < 1f } != null
    }

    fun onFling(velocity: Velocity, state: EditionsReaderPagesSate) {
        cancelCurrentJob()
        // Outside a settled zoomed item, a fling only records a direction; moveToStablePosition
        // later turns it into a page move.
        if (!offsetIsWithingStableZoomedContent(state)) {
            // A fling counts as horizontal only when |x| exceeds |y|, so a flick of (1500, 1600)
            // records no direction.
            val horizontal = abs(velocity.x) > abs(velocity.y)

            // The speed must be beyond 1000 either way; slower flings clear both the direction and
            // latestGesture.
            if (velocity.x > 1000f && horizontal) {
                fling = Fling.Left
                state.latestGesture = EditionsReaderGesture.LeftSwipe
            } else if (velocity.x < -1000f && horizontal) {
                fling = Fling.Right
                state.latestGesture = EditionsReaderGesture.RightSwipe
            } else {
                fling = Fling.None
                state.latestGesture = EditionsReaderGesture.None
            }
        } else {
            // With near-zero velocity there is nothing to decay, so panning is skipped.
            if (abs(velocity.y) < 0.1f && abs(velocity.x) < 0.1f) {
                return
            }

            // The first item zoomed above 1 supplies the edges that bound the pan; without one,
            // nothing animates.
            val index =
                state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f } ?: return
            val spreadWidth = state.layoutInfo.value.swiperSize.width

            // The gesture velocity is negated before it drives the layout offset.
            val initialVelocity = Offset(-velocity.x, -velocity.y)
            val animationState = AnimationState(
                typeConverter = Offset.VectorConverter,
                initialValue = state.layoutOffset,
                initialVelocity = initialVelocity,
            )

            currentJob = scope.launch {
                // These limits are computed once from the starting offset. Each one clamps the
                // start value against an item edge in negated layout coordinates. For example,
                // with rect.top 100 and a start y of 300, leadingItemTopEdge is -100.
                val leadingItemTopEdge =
                    animationState.value.y.coerceAtMost(-index.rect.top)
                val trailingItemBottomEdge =
                    animationState.value.y.coerceAtLeast(
                        -index.rect.bottom + state.layoutInfo.value.swiperSize.height
                    )
                val leadingItemLeftEdge =
                    animationState.value.x.coerceAtMost(-index.rect.left)
                val trailingItemRightEdge =
                    animationState.value.x.coerceAtLeast(-index.rect.right + spreadWidth)

                animationState.animateDecay(flingSpec) {
                    // Frames that arrive after cancellation are ignored.
                    if (!animationState.isRunning) {
                        return@animateDecay
                    }
                    val change = this.velocity
                    // Any nonzero y velocity takes the vertical branch, where x is pinned to a
                    // precomputed edge and only y follows the decay.
                    if (change.y > 0f) {
                        // delta turns positive once the offset passes the item's top. For example,
                        // top 100 and value.y -90 give 10. The offset is pushed by delta and the
                        // decay stops.
                        val delta = index.rect.top + value.y
                        if (delta > 0) {
                            state.offset =
                                value + Offset(-value.x + leadingItemLeftEdge, delta)
                            cancelAnimation()
                            return@animateDecay
                        }
                        // Adding -value.x replaces x with leadingItemLeftEdge, leaving y to follow
                        // the decay.
                        state.offset = value + Offset(-value.x + leadingItemLeftEdge, 0f)
                        return@animateDecay
                    }
                    if (change.y < 0f) {
                        // A negative delta means the item's bottom has risen above the swiper's
                        // bottom; the offset is shifted by that amount and the decay stops.
                        val delta =
                            -index.rect.bottom + value.y + state.layoutInfo.value.swiperSize.height

                        if (delta.compareTo(0f) < 0) {
                            state.offset =
                                value + Offset(
                                    -value.x + trailingItemRightEdge,
                                    delta.coerceAtMost(0f)
                                )
                            cancelAnimation()
                            return@animateDecay
                        }

                        // An item shorter than the swiper gets y fixed to leadingItemTopEdge
                        // instead of following the decay.
                        if (index.rect.height < state.layoutInfo.value.swiperSize.height) {
                            state.offset =
                                value + Offset(-value.x + leadingItemLeftEdge, leadingItemTopEdge)
                            return@animateDecay
                        }
                        state.offset =
                            value + Offset(-value.x + trailingItemRightEdge, trailingItemBottomEdge)
                    } else {
                        // With no vertical velocity, horizontal panning mirrors the vertical
                        // cases, with y pinned instead.
                        if (change.x > 0f) {
                            val delta = index.rect.left + value.x
                            if (delta > 0) {
                                state.offset =
                                    value + Offset(delta, -value.y + leadingItemTopEdge)
                                cancelAnimation()
                                return@animateDecay
                            }
                            state.offset = value + Offset(0f, -value.y + leadingItemTopEdge)
                            return@animateDecay
                        }
                        if (change.x < 0f) {
                            val delta = index.rect.right + value.x - spreadWidth
                            if (delta < 0) {
                                state.offset =
                                    value + Offset(delta, -value.y + trailingItemBottomEdge)
                                cancelAnimation()
                                return@animateDecay
                            }

                            // For an item narrower than the swiper, x is set from
                            // leadingItemLeftEdge.
                            if (index.rect.width < spreadWidth) {
                                state.offset =
                                    value + Offset(leadingItemLeftEdge, -value.y + trailingItemBottomEdge)
                                return@animateDecay
                            }
                            state.offset =
                                value + Offset(trailingItemRightEdge, -value.y + trailingItemBottomEdge)
                            return@animateDecay
                        }
                    }
                }
            }
        }
    }

    fun moveToCurrentItem(state: EditionsReaderPagesSate) {
        // Jumps without animation to the current position's snap point, keeping y, then clears the
        // zoom if that position is not zoomed.
        state.offset = Offset(state.snapPointForPosition(state.currentPosition), state.layoutOffset.y)

        resetZoomIfNeeded(state)
    }

    /**
     * True only when an item is zoomed within its limits and the x offset lies strictly between
     * the item's left edge and its right edge minus the swiper width. The item must also be
     * centred vertically when shorter than the swiper, or cover the swiper's full height
     * otherwise.
     */
    private fun offsetIsWithingStableZoomedContent(sate: EditionsReaderPagesSate): Boolean {
        if (sate.layoutInfo.value.attributes.isEmpty()) {
            return false
        }

        val spreadWidth = sate.layoutInfo.value.swiperSize.width
        val offsetX = sate.layoutOffset.x

        val index =
            sate.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(sate) }
                ?: return false

        val widthInWindow = index.rect.left < offsetX && index.rect.right - spreadWidth > offsetX
        val heightInWindow = if (index.rect.height < sate.layoutInfo.value.swiperSize.height) {
            // This is an exact float comparison, so any fraction off centre counts as unstable.
            index.rect.top == (sate.layoutInfo.value.swiperSize.height - index.rect.height) / 2
        } else {
            index.rect.top <= 0 && index.rect.top >= sate.layoutInfo.value.swiperSize.height - index.rect.height
        }

        return heightInWindow && widthInWindow
    }

    private fun calculateNextPositionFromCurrentOffset(sate: EditionsReaderPagesSate): Position {
        val offset = sate.layoutOffset.x

        val snapPoint = sate.snapPointForPosition(sate.currentPosition)

        // A drag shorter than 20% of the swiper width stays on the current position. For example,
        // width 1000 gives a threshold of 200, so a distance of 150 stays put.
        val threshold = sate.layoutInfo.value.swiperSize.width * 0.2f
        val distance = snapPoint - offset

        if (abs(distance) < threshold) {
            // Close enough no need to move
            return sate.currentPosition
        }

        // A positive distance means the offset sits left of the snap point, so the previous
        // position is chosen.
        return if (distance > 0) {
            sate.previousPosition()
        } else {
            sate.nextPosition()
        }
    }

    /**
     * Called when a gesture ends. screenOffset, when given, is the screen point used as the zoom
     * anchor for bounces.
     */
    fun moveToStablePosition(state: EditionsReaderPagesSate, screenOffset: Offset? = null) {
        if (offsetIsWithingStableZoomedContent(state)) {
            return
        }

        if (needsToBounceFromZoom(state)) {
            bounceBackToStablePositionFromZoomIfNeeded(state, screenOffset)
            return
        }

        cancelCurrentJob()
        val nextPosition = calculateNextPositionFromCurrentOffset(state)

        val currentIndex = state.indexForPosition(state.currentPosition)
        val nextIndex = state.indexForPosition(nextPosition)

        // A right fling advances one position unless the threshold already picked an earlier
        // index, in which case it stays. The fling direction overrides the 20% rule.
        if (fling == Fling.Right) {
            state.currentPosition = if (nextIndex > currentIndex) {
                state.nextPosition()
            } else if (nextIndex < currentIndex) {
                state.currentPosition
            } else {
                state.nextPosition()
            }
            snapToCurrentIndexWithAnimation(state)
            fling = Fling.None
            return
        }

        // A left fling mirrors this: it goes back one position unless the threshold already picked
        // a later index.
        if (fling == Fling.Left) {
            state.currentPosition = if (nextIndex < currentIndex) {
                state.previousPosition()
            } else if (nextIndex > currentIndex) {
                state.currentPosition
            } else {
                state.previousPosition()
            }
            snapToCurrentIndexWithAnimation(state)
            fling = Fling.None
            return
        }

        // Without a recorded fling, the threshold result alone decides the position.
        state.currentPosition = nextPosition
        snapToCurrentIndexWithAnimation(state)
    }

    private fun snapToCurrentIndexWithAnimation(state: EditionsReaderPagesSate) {
        val snapPoint = state.snapPointForPosition(state.currentPosition)

        cancelCurrentJob()

        // Only x is animated; y is re-read from the current offset on every frame.
        val animationState = AnimationState(
            typeConverter = Float.VectorConverter,
            initialValue = state.layoutOffset.x,
        )

        currentJob = scope.launchWithOuterScope {
            animationState.animateTo(
                targetValue = snapPoint,
                animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                sequentialAnimation = false,
            ) {
                if (!animationState.isRunning) {
                    return@animateTo
                }
                state.offset = Offset(value, state.layoutOffset.y)
            }
            // After the spring ends, the final value is written once more, then the zoom is
            // cleared if the landed position is not zoomed.
            state.offset = Offset(animationState.value, state.layoutOffset.y)
            resetZoomIfNeeded(state)
        }
    }

    private fun zoomInToDefaultZoomLevelWithAnimation(offset: Offset, state: EditionsReaderPagesSate) {
        // Zooms to defaultZoom through layoutInfoWithZoomStable, passing the tapped offset.
        val zoomTo = defaultZoom(state)
        val newLayoutInfo =
            state.layoutInfo.value.layoutInfoWithZoomStable(offset, zoomTo)

        animateZoom(state.layoutInfo.value, newLayoutInfo, state)
    }

    private fun resetZoomTo1WithAnimation(offset: Offset, state: EditionsReaderPagesSate) {
        // The tap is converted to layout coordinates. If resetZoom returns null, nothing changes;
        // otherwise the current position becomes the one under the tap.
        val offsetInLayout = screenToLayoutCoordinates(offset, state)
        val layoutInfo = state.layoutInfo.value.resetZoom(offsetInLayout) ?: return

        state.currentPosition = state.positionAt(offsetInLayout)

        animateZoom(state.layoutInfo.value, layoutInfo, state)
    }

    private fun animateZoom(
        originalLayoutInfo: LayoutInfo,
        newLayoutInfo: LayoutInfo,
        state: EditionsReaderPagesSate,
    ) {
        // Progress runs from 0 to 1, and every frame blends the old and new attributes by that
        // fraction.
        val animationState = AnimationState(
            typeConverter = Float.VectorConverter,
            initialValue = 0f,
        )

        currentJob = scope.launch {
            animationState.animateTo(
                targetValue = 1f,
                animationSpec = spring(stiffness = Spring.StiffnessMedium),
            ) {
                // At exactly 1, the target layout is assigned directly, so no blended rounding
                // remains.
                if (this.value == 1f) {
                    // Last animation frame so we should land at current layout info zoom factor exactly
                    state.layoutInfo.value = newLayoutInfo
                    return@animateTo
                }
                // zip pairs items by list order and stops at the shorter list. Only zoom and rect
                // are blended; the other fields come from the old item. For example, zoom 1 to 3
                // at progress 0.5 gives 2.
                val attributes = newLayoutInfo.attributes.zip(originalLayoutInfo.attributes).map {
                    val (newAttribute, oldAttribute) = it

                    val pageZoom = oldAttribute.zoom + ((newAttribute.zoom - oldAttribute.zoom) * value)
                    val pageTop = oldAttribute.rect.top + ((newAttribute.rect.top - oldAttribute.rect.top) * value)
                    val pageLeft = oldAttribute.rect.left + ((newAttribute.rect.left - oldAttribute.rect.left) * value)
                    val pageRight = oldAttribute.rect.right + ((newAttribute.rect.right - oldAttribute.rect.right) * value)
                    val pageBottom = oldAttribute.rect.bottom + ((newAttribute.rect.bottom - oldAttribute.rect.bottom) * value)

                    ItemLayoutAttributes(
                        zoom = pageZoom,
                        rect = Rect(top = pageTop, left = pageLeft, bottom = pageBottom, right = pageRight),
                        padding = oldAttribute.padding,
                        snappingPoints = oldAttribute.snappingPoints,
                        ids = oldAttribute.ids,
                        index = oldAttribute.index,
                    )
                }

                state.layoutInfo.value = originalLayoutInfo.copy(attributes = attributes)
            }
            // After the final layout is set, offset is assigned to itself so its setter runs
            // against the new layout.
            state.layoutInfo.value = newLayoutInfo
            state.offset = state.offset
        }
    }

    /**
     * Converts the original page width to inches at 72 per unit, divides it by the page width over
     * the display density, and multiplies by zoomFactor when that is positive. The scaled page
     * width divided by the spread width gives the zoom, which is kept at least maxZoomFactor. The
     * result is 4 when no item is at zoom 1.
     */
    private fun defaultZoom(sate: EditionsReaderPagesSate): Float {
        fun scale(size: IntSize, windowZoomScale: Float): IntSize {
            return IntSize(
                (size.width * windowZoomScale).toInt(),
                (size.height * windowZoomScale).toInt(),
            )
        }

        val zoomLevel = zoomFactor(context)

        val originalScale = context.resources.displayMetrics.densityDpi.toFloat()

        val index =
            sate.layoutInfo.value.attributes.firstOrNull { it.zoom == 1f }
                ?: return 4f

        // A single-item spread uses the full rect width; otherwise half the width stands for one
        // page.
        val spread = if (index.numItems == 1) {
            Size(index.rect.width, index.rect.height)
        } else {
            Size(Size(index.rect.width, index.rect.height).width / 2, Size(index.rect.width, index.rect.height).height)
        }

        val pageSize = sate.layoutInfo.value.pageSize
        val widthInInches = sate.layoutInfo.value.originalPageSize.width.toFloat() / 72f
        val widthScale = pageSize.width / originalScale
        val zoomToFit = widthInInches / widthScale * (if (zoomLevel > 0) zoomLevel else 1f)

        val scaledSize = scale(pageSize, zoomToFit)
        val newSize = scaledSize.width / spread.width

        return max(sate.layoutInfo.value.maxZoomFactor.toDouble(), newSize.toDouble()).toFloat()
    }

    /**
     * Same formula as maxZoom, but over all items, zoomed ones included.
     */
    fun maxZoomBeforeBounce(state: EditionsReaderPagesSate): Float {
        return state.layoutInfo.value.attributes
            .maxByOrNull { max(it.rect.width, it.rect.height) }
            ?.run { max(32_000f / max(rect.width, rect.height), 1f) }
            ?: 4f
    }

    fun toggleZoomWithAnimation(offset: Offset, state: EditionsReaderPagesSate) {
        // Any item above zoom 1 means the view is zoomed, so a tap resets it; otherwise the tap
        // zooms in.
        val currentZoom = state.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f }

        if (currentZoom != null) {
            resetZoomTo1WithAnimation(offset, state)
        } else {
            zoomInToDefaultZoomLevelWithAnimation(offset, state)
        }
    }

    internal fun resetZoomIfNeeded(state: EditionsReaderPagesSate) {
        val needsReset = !currentPositionIsZoomed(state)
        if (needsReset) {
            state.resetZoom()
        }
    }

    private fun currentPositionIsZoomed(sate: EditionsReaderPagesSate): Boolean {
        val index = sate.spreadIndexForPosition(sate.currentPosition)

        // A missing index is treated as zoom 1, which makes resetZoomIfNeeded reset.
        val zoom = sate.layoutInfo.value.attributes.getOrNull(index)?.zoom ?: 1f

        return zoom != 1f
    }

    private fun screenToLayoutCoordinates(offset: Offset, sate: EditionsReaderPagesSate): Offset {
        // Layout coordinates are screen coordinates plus the current layout offset.
        return Offset(sate.layoutOffset.x + offset.x, sate.layoutOffset.y + offset.y)
    }

    private fun bounceBackToStablePositionFromZoomIfNeeded(sate: EditionsReaderPagesSate, screenOffset: Offset?) {
        // Only the first item whose zoom differs from 1 is considered.
        val item = sate.layoutInfo.value.attributes.firstOrNull { it.zoom != 1f } ?: return

        if (item.zoom < 1f) {
            // Zoomed out, bounce to 1
            bounceZoomTo1(screenOffset, sate)
            return
        }

        // Without a screen point, an over-zoomed item is not bounced.
        if (item.zoom > maxZoom(sate) && screenOffset != null) {
            // Zoomed in past the limit, bounce back to max zoom
            bounceZoomToZoom(screenOffset, sate, maxZoom(sate))
            return
        }

        // The zoom is in range but the item is out of place, so it is re-zoomed at the same factor
        // to let layoutInfoWithZoomStable reposition it.
        if (screenOffset != null) {
            bounceZoomToZoom(screenOffset, sate, item.zoom)
        }
    }

    private fun bounceZoomToZoom(screenOffset: Offset, sate: EditionsReaderPagesSate, factor: Float) {
        val newLayoutInfo = sate.layoutInfo.value.layoutInfoWithZoomStable(screenOffset, factor)
        animateZoom(sate.layoutInfo.value, newLayoutInfo, sate)
    }

    private fun bounceZoomTo1(screenOffset: Offset?, sate: EditionsReaderPagesSate) {
        val transform = sate.centerPointForPosition(sate.currentPosition)
        // With no screen point, the anchor is the centre of the current position.
        val offsetInLayout = screenOffset?.let { screenToLayoutCoordinates(it, sate) } ?: transform

        // If resetting around the anchor fails, it retries around the centre, and gives up if that
        // also fails.
        val layoutInfo = sate.layoutInfo.value.resetZoom(offsetInLayout)
            ?: sate.layoutInfo.value.resetZoom(transform)
            ?: return

        sate.currentPosition = sate.positionAt(offsetInLayout)

        animateZoom(sate.layoutInfo.value, layoutInfo, sate)
    }

    private fun needsToBounceFromZoom(sate: EditionsReaderPagesSate): Boolean {
        if (zoomIsBelowMinZoom(sate) || zoomIsAboveMaxZoom(sate)) {
            return true
        }

        val index =
            sate.layoutInfo.value.attributes.firstOrNull { it.zoom > 1f && it.zoom <= maxZoom(sate) }
                ?: return false

        if (index.rect.height < sate.layoutInfo.value.swiperSize.height) {
            // A shorter item must sit at the floored centred top. For example, a swiper height of
            // 1000 and an item height of 601 need a top of 199.
            return index.rect.top != floor(((sate.layoutInfo.value.swiperSize.height - index.rect.height) / 2).toDouble()).toFloat()
        } else {
            if (!(index.rect.top <= 0 && index.rect.top >= sate.layoutInfo.value.swiperSize.height - index.rect.height)) {
                return true
            }
        }

        return zoomIsBelowMinZoom(sate) || zoomIsAboveMaxZoom(sate)
    }

    fun cancelCurrentJob() {
        // Nulling the reference makes isRunning return false right away.
        currentJob?.cancel()
        currentJob = null
    }

    fun isRunning(): Boolean {
        return currentJob?.isActive ?: false
    }
}

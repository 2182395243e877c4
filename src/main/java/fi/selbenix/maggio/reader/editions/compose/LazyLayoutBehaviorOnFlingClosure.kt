/*
 * Drives a decay fling from anim with behavior.flingSpec and writes each frame into state.offset.
 * The x value follows the decay while it lies strictly inside the current item's rect, whose right
 * edge is shrunk by swiperSizeWidth, and is clamped to that range otherwise. The y component is
 * written as the change since the previous frame rather than as the absolute decayed value.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.animateDecay
import androidx.compose.ui.geometry.Offset

import fi.selbenix.common.Helpers

import kotlinx.coroutines.CoroutineScope

internal class LazyLayoutBehaviorOnFlingClosure(
    private val anim: AnimationState<Offset, AnimationVector2D>,
    private val behavior: LazyLayoutBehavior,
    private val currentAttributes: ItemLayoutAttributes,
    private val swiperSizeWidth: Int,
    private val state: EditionsReaderPagesSate,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Holds the previous frame's y, so the first frame's delta is measured from 0.
        var lastValue = 0f
        anim.animateDecay(behavior.flingSpec) {
            val newOffsetX = value.x
            // Inside the item the fling moves freely, otherwise x is clamped to the item's bounds.
            state.offset = when {
                currentAttributes.rect.left < newOffsetX && currentAttributes.rect.right - swiperSizeWidth > newOffsetX -> {
                    Offset(value.x, this.value.y - lastValue)
                }

                else -> {
                    // Value and bounds are truncated to Int before clamping, so the result has no
                    // fraction; e.g. right 1200 with swiperSizeWidth 400 gives an upper bound of
                    // 800.
                    val clampValue = Helpers.clamp(
                        newOffsetX.toInt(),
                        currentAttributes.rect.left.toInt(),
                        (currentAttributes.rect.right - swiperSizeWidth).toInt(),
                    ).toFloat()
                    Offset(clampValue, this.value.y - lastValue)
                }
            }

            // Updated only after the offset is set, so the next frame's y delta uses this frame's
            // value.
            lastValue = this.value.y
        }
    }
}

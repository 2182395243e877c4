/*
 * Runs a 300 ms tween of anim toward 1f as a suspend lambda over a CoroutineScope, writing a blend
 * of initialLayoutInfo toward finalLayoutInfo into state.layoutInfo on each animation frame, then
 * settling on the final layout.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope

internal class LazyLayoutBehaviorAnimateZoomClosure(
    private val anim: AnimationState<Float, AnimationVector1D>,
    private val state: EditionsReaderPagesSate,
    private val finalLayoutInfo: LayoutInfo,
    private val initialLayoutInfo: LayoutInfo,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The anim value is used directly as progress, so the anim's starting value sets where the
        // blend begins.
        anim.animateTo(1f, tween(300)) {
            state.layoutInfo.value = initialLayoutInfo.interpolateLayoutInfo(
                other = finalLayoutInfo,
                progress = value,
            )
        }
        // Reached only if animateTo completes without cancellation; the exact final layout
        // replaces the last interpolated frame before the position is published.
        state.layoutInfo.value = finalLayoutInfo
        state.publishCurrentPosition()
    }
}

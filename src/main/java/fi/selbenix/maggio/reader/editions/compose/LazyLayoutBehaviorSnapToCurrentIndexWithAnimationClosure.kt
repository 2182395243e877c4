/*
 * Springs the horizontal offset to targetX while holding y at state.layoutOffset.y on each frame.
 * Once the spring settles, behavior may reset the zoom and the current position is published.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.CoroutineScope

internal class LazyLayoutBehaviorSnapToCurrentIndexWithAnimationClosure(
    private val anim: AnimationState<Float, AnimationVector1D>,
    private val targetX: Float,
    private val behavior: LazyLayoutBehavior,
    private val state: EditionsReaderPagesSate,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A damping ratio of 1f is critically damped, so x approaches targetX without
        // overshooting; stiffness 1500f sets how fast.
        anim.animateTo(targetValue = targetX, animationSpec = spring(1f, 1500f)) {
            state.offset = Offset(value, state.layoutOffset.y)
        }
        behavior.resetZoomIfNeeded(state)
        state.publishCurrentPosition()
    }
}

package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.unit.IntSize
import kotlin.math.floor
import kotlin.math.min

/**
 * The largest size with the aspect ratio of [originalSize] that fits in [container].
 */
internal fun fitIn(originalSize: IntSize, container: IntSize): IntSize {
    if (originalSize.width <= 0 || originalSize.height <= 0) return IntSize.Zero
    val scale = min(
        container.width.toFloat() / originalSize.width,
        container.height.toFloat() / originalSize.height,
    )
    return IntSize(
        floor(originalSize.width * scale).toInt(),
        floor(originalSize.height * scale).toInt(),
    )
}

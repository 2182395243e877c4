/*
 * Immutable width and height pair with helpers that scale it proportionally to fit a bounding
 * size, enlarge it by insets, and round both dimensions up or down.
 */
package fi.selbenix.maggio.library.n3k

import kotlin.math.min

public data class Size(public val width: Double, public val height: Double) {
    public enum class RoundMode { UP, DOWN }

    public fun aspectFitInEnclosing(other: Size): Size {
        // Example: 200x100 fitted into 100x100 gives min(100*200/100, 100) = 100 wide, then
        // 100*100/200 = 50 high.
        val scaledWidth = min(other.height * width / height, other.width)
        val scaledHeight = scaledWidth * height / width
        return Size(scaledWidth, scaledHeight)
    }

    public fun grownBy(edgeInsets: EdgeInsets): Size = Size(
        width = edgeInsets.width + width,
        height = edgeInsets.height + height
    )

    public fun rounded(mode: RoundMode): Size = when (mode) {
        RoundMode.UP -> Size(kotlin.math.ceil(width), kotlin.math.ceil(height))
        RoundMode.DOWN -> Size(kotlin.math.floor(width), kotlin.math.floor(height))
    }
}

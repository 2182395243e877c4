/*
 * Mutable dip rectangle that also serves as a LayoutPoint, with geometry helpers and conversion to
 * Android pixel Rects.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert

/**
 * A rectangle in dip.
 */
data class LayoutRect(
    override var x: Double,
    override var y: Double,
    var width: Double,
    var height: Double
) : LayoutPoint {
    /**
     * These checks run on construction and copy() only, not on later writes to the vars.
     */
    init {
        RAssert.assert(!x.isNaN())
        RAssert.assert(!y.isNaN())
        RAssert.assert(!width.isNaN())
        RAssert.assert(!height.isNaN())
    }

    companion object {
        val zero: LayoutRect by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }

        fun make(x: Double, y: Double, size: Size): LayoutRect =
            LayoutRect(x = x, y = y, width = size.width, height = size.height)

        fun point(x: Double, y: Double): LayoutPoint =
            LayoutRect(x = x, y = y, width = 0.0, height = 0.0)
    }

    /**
     * Each edge is converted and truncated on its own, so pixel width comes from the converted
     * edges rather than from width itself.
     */
    fun toAndroidRectInPixels(): Rect =
        Rect(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt()
        )

    /**
     * Fills a caller-supplied Rect instead of allocating a new one.
     */
    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            x.dpToPixels().toInt(),
            y.dpToPixels().toInt(),
            (x + width).dpToPixels().toInt(),
            (y + height).dpToPixels().toInt()
        )
    }

    /**
     * copy keeps width and height, so the rect moves without resizing.
     */
    override fun moving(dx: Double, dy: Double): LayoutRect =
        copy(
            x = x + dx,
            y = y + dy,
        )

    /**
     * All four edges are inclusive; a zero-size rect contains only its own point.
     */
    fun contains(point: LayoutPoint): Boolean {
        return point.x >= x &&
            point.y >= y &&
            point.x <= x + width &&
            point.y <= y + height
    }

    val maxX: Double
        get() = x + width

    val maxY: Double
        get() = y + height

    val midX: Double
        get() = x + (width / 2.0)

    val midY: Double
        get() = y + (height / 2.0)

    /**
     * Returns this rect itself, so later writes to x or y show through the origin.
     */
    val origin: LayoutPoint get() =
        this

    val size: LayoutSize
        get() = LayoutSize(width = width, height = height)

    /**
     * Oversized insets give a negative size, e.g. width 10 with left 4 and right 8 gives -2.
     */
    fun inset(insets: EdgeInsets): LayoutRect =
        LayoutRect(
            x = x + insets.left,
            y = y + insets.top,
            width = width - insets.left - insets.right,
            height = height - insets.top - insets.bottom
        )

    /**
     * Smallest rect covering both, e.g. (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
     */
    fun union(other: LayoutRect): LayoutRect {
        val newMinX = minOf(x, other.x)
        val newMinY = minOf(y, other.y)
        val newMaxX = maxOf(this.maxX, other.maxX)
        val newMaxY = maxOf(this.maxY, other.maxY)
        return LayoutRect(
            x = newMinX,
            y = newMinY,
            width = newMaxX - newMinX,
            height = newMaxY - newMinY
        )
    }

    override fun toString(): String =
        "($x, $y - $width, $height)"
}

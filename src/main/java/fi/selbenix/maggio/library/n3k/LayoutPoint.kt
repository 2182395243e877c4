/*
 * Read-only point abstraction in dip; the companion builds points as zero-size LayoutRect
 * instances, and toMutablePoint gives an editable copy.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

/**
 * A position in dip.
 */
interface LayoutPoint {
    val x: Double
    val y: Double

    companion object {
        /**
         * A separate lazy instance from LayoutRect.zero, though it holds the same zero rectangle.
         */
        val zero: LayoutPoint by lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }

        fun fromGradientPoint(gp: GradientPoint): LayoutPoint =
            LayoutRect.point(x = gp.x, y = gp.y)
    }

    fun moving(dx: Double, dy: Double): LayoutPoint

    fun toMutablePoint(): MutableLayoutPoint =
        MutableLayoutPoint(x, y)
}

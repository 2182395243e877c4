/*
 * A FrameLayout whose background is one GradientDrawable, which setGradient changes in place.
 * setGradient resolves each color for the given color mode. For axial gradients it snaps the start
 * and end points, given in unit coordinates, to one of the eight orientations the drawable
 * supports. The private extension functions at the end of the file test a point against the four
 * corners and four edge midpoints, each within 0.01.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.GradientDrawable.Orientation
import android.widget.FrameLayout
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.DisplayGradientType
import fi.selbenix.maggio.library.n3k.LayoutPoint
import kotlin.math.abs

internal class GradientView(
    context: Context
) : FrameLayout(context) {

    /**
     * Created once and reused, so every call to setGradient edits the same drawable instead of
     * building a new one.
     */
    private val gradient: GradientDrawable = GradientDrawable()

    init {
        // Assigned at construction, so the view already draws this drawable before setGradient is
        // first called.
        background = gradient
    }

    fun setGradient(
        startPoint: LayoutPoint,
        endPoint: LayoutPoint,
        type: DisplayGradientType,
        colors: List<DisplayColorVariants>,
        locations: List<Double>,
        colorMode: ColorMode
    ) {
        val gradient = gradient
        // mutate() stops this drawable from sharing constant state with other drawables from the
        // same source, so the colors and orientation set below stay local to this view.
        gradient.mutate()
        // One color per entry, in input order: for example, two entries give a two-stop gradient
        // running from the first color to the second.
        val colorInts = IntArray(colors.size) { colors[it].color(colorMode) }
        gradient.colors = colorInts
        when (type) {
            DisplayGradientType.AXIAL -> {
                gradient.gradientType = GradientDrawable.LINEAR_GRADIENT
                // Map the start and end points onto the nearest supported orientation.
                val orientation = when {
                    // A drawable orientation only carries a direction, so a vertical run down
                    // either side edge, such as (0, 0) to (0, 1), is treated the same as the
                    // top-to-bottom run through the centre.
                    startPoint.isTop() && endPoint.isBottom() -> Orientation.TOP_BOTTOM
                    startPoint.isTopLeft() && endPoint.isBottomLeft() -> Orientation.TOP_BOTTOM
                    startPoint.isTopRight() && endPoint.isBottomRight() -> Orientation.TOP_BOTTOM

                    // Diagonals have exactly one corner pair each, so a diagonal start and end
                    // must both land on opposite corners to match.
                    startPoint.isTopRight() && endPoint.isBottomLeft() -> Orientation.TR_BL

                    startPoint.isRight() && endPoint.isLeft() -> Orientation.RIGHT_LEFT
                    startPoint.isTopRight() && endPoint.isTopLeft() -> Orientation.RIGHT_LEFT
                    startPoint.isBottomRight() && endPoint.isBottomLeft() -> Orientation.RIGHT_LEFT

                    startPoint.isBottomRight() && endPoint.isTopLeft() -> Orientation.BR_TL

                    startPoint.isBottom() && endPoint.isTop() -> Orientation.BOTTOM_TOP
                    startPoint.isBottomLeft() && endPoint.isTopLeft() -> Orientation.BOTTOM_TOP
                    startPoint.isBottomRight() && endPoint.isTopRight() -> Orientation.BOTTOM_TOP

                    startPoint.isBottomLeft() && endPoint.isTopRight() -> Orientation.BL_TR

                    startPoint.isLeft() && endPoint.isRight() -> Orientation.LEFT_RIGHT
                    startPoint.isTopLeft() && endPoint.isTopRight() -> Orientation.LEFT_RIGHT
                    startPoint.isBottomLeft() && endPoint.isBottomRight() -> Orientation.LEFT_RIGHT

                    startPoint.isTopLeft() && endPoint.isBottomRight() -> Orientation.TL_BR

                    else -> {
                        // Any pair not listed above, such as start (0.3, 0.2) or start equal to
                        // end, is logged and falls back to TOP_BOTTOM, so the view still draws a
                        // gradient.
                        Log.warn("Unsupported gradient start: $startPoint end: $endPoint")
                        Orientation.TOP_BOTTOM
                    }
                }
                gradient.orientation = orientation

                background = this.gradient
            }
        }
    }
}

// Gradient points are in unit coordinates of the view: (0, 0) is the top left corner, (1, 1) the bottom right.
private fun LayoutPoint.isAt(unitX: Double, unitY: Double): Boolean = abs(x - unitX) < 0.01 && abs(y - unitY) < 0.01

/**
 * With the 0.01 tolerance in isAt, a point at (0.505, 0.004) still counts as top. The eight test
 * points are at least 0.5 apart, so at most one of these checks holds for any point.
 */
private fun LayoutPoint.isTop() = isAt(0.5, 0.0)

private fun LayoutPoint.isBottom() = isAt(0.5, 1.0)

private fun LayoutPoint.isLeft() = isAt(0.0, 0.5)

private fun LayoutPoint.isRight() = isAt(1.0, 0.5)

private fun LayoutPoint.isTopLeft() = isAt(0.0, 0.0)

private fun LayoutPoint.isTopRight() = isAt(1.0, 0.0)

private fun LayoutPoint.isBottomLeft() = isAt(0.0, 1.0)

private fun LayoutPoint.isBottomRight() = isAt(1.0, 1.0)

/*
 * Describes a gradient by two endpoint positions, a kind, and color stops with locations.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,

    val type: DisplayGradientType,

    val colors: List<DisplayColorVariants>,
    val locations: List<Double>
)

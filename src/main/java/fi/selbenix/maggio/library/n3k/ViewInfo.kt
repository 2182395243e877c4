/*
 * Mutable view state that exposes only "width", the bounds width, to evaluation; any other name
 * yields null.
 */
package fi.selbenix.maggio.library.n3k

data class ViewInfo(
    var colorMode: ColorMode,
    var scale: Double,
    var bounds: LayoutRect,
): EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "width" -> bounds.width
            else -> null
        }
    }
}

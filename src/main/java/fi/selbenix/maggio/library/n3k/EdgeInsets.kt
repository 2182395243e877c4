/*
 * Holds four side insets as doubles, with summed height and width, a copy mapping every side
 * through a function, and factories for zero, equal and per-axis insets.
 */
package fi.selbenix.maggio.library.n3k

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double) {
    val height: Double
        get() = top + bottom
    val width: Double
        get() = left + right

    /**
     * f may return any Number type, and each result is converted back to Double.
     */
    fun rounded(f: (Double) -> Number): EdgeInsets = EdgeInsets(
        top = f(top).toDouble(),
        left = f(left).toDouble(),
        bottom = f(bottom).toDouble(),
        right = f(right).toDouble(),
    )

    companion object {
        val zero: EdgeInsets by lazy {
            EdgeInsets(0.0, 0.0, 0.0, 0.0)
        }

        fun uniform(value: Double): EdgeInsets = directional(value, value)

        fun directional(horizontal: Double, vertical: Double): EdgeInsets =
            EdgeInsets(top = vertical, left = horizontal, bottom = vertical, right = horizontal)
    }
}

package fi.selbenix.maggio.library.n3k

/**
 * A position in dip that can be moved in place.
 */
data class MutableLayoutPoint(
    override var x: Double,
    override var y: Double,
) : LayoutPoint {
    override fun moving(dx: Double, dy: Double): MutableLayoutPoint =
        MutableLayoutPoint(x = x + dx, y = y + dy)
}

package fi.selbenix.ads

/**
 * A rectangle given by its position and size in double precision.
 */
data class DoubleRect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double
) {
    companion object {
        fun full(): DoubleRect =
                DoubleRect(
                        x = 0.0,
                        y = 0.0,
                        width = 1.0,
                        height = 1.0
                )
    }
}

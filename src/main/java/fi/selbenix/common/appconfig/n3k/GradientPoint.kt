/*
 * Holds the x and y coordinates of one gradient point as doubles.
 */
package fi.selbenix.common.appconfig.n3k

data class GradientPoint(
    val x: Double,
    val y: Double
)

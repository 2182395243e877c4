/*
 * Holds width, separator and sides as one immutable value with value equality.
 */
package fi.selbenix.maggio.library.n3k

data class Columns(
    val width: Double,
    val separator: Double,
    val sides: Double
)

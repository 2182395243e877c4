/*
 * Immutable pair of double values, named as lower and upper bounds.
 */
package fi.selbenix.maggio.library.n3k

data class MinMax(val min : Double, val max : Double)

/*
 * Holds a mutable width and height, so mutating it changes equality and hash.
 */
package fi.selbenix.maggio.library.n3k

data class LayoutSize(var width: Double, var height: Double)

/*
 * Wraps a no-argument closure whose result may be any value or null.
 */
package fi.selbenix.maggio.library.n3k

internal data class TapAction(
    val closure: () -> Any?,
)

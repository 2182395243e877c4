/*
 * Exception for a rejected color; the constructor argument isn't stored.
 */
package fi.selbenix.maggio.library.n3k

internal class InvalidColorException(
    value: Any
) : Exception()

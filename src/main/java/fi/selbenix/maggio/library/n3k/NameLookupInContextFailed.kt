/*
 * Exception naming the looked-up name in its message, with an optional cause.
 */
package fi.selbenix.maggio.library.n3k

data class NameLookupInContextFailed(val name: String, override val cause: Exception?) : Exception("Lookup of name '$name' failed", cause)

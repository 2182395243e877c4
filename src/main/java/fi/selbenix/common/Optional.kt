/*
 * Wraps a possibly null value, and hasValue is fixed from it at construction.
 */
package fi.selbenix.common

data class Optional<T>(val value: T?) {
    val hasValue: Boolean = value != null

    companion object {
        fun <T> empty(): Optional<T> = Optional(null)
    }
}

/*
 * Unchecked generic casts; the nullable variant returns null for null input instead of failing.
 */
package fi.selbenix.common

@Suppress("UNCHECKED_CAST", "SafeCast")
fun <T: Any> Any.unsafeCast(): T {
    return this as T
}

@Suppress("UNCHECKED_CAST", "SafeCast")
fun <T> Any?.safeUncheckedCast(): T? {
    return if (this != null) {
        this as T
    } else {
        null
    }
}

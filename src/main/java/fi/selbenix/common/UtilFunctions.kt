/*
 * Runs a block, turns any Throwable into a null result, and logs it unless told not to.
 */
package fi.selbenix.common

fun <T> tryCatch(shouldLogException: Boolean = true, block: () -> T): T? {
    return try {
        block()
    } catch (t: Throwable) {
        if (shouldLogException) {
            Log.warn(t)
        }
        null
    }
}

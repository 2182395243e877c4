@file:JvmName("StringKt")

package fi.selbenix.common.extensions

import android.net.Uri

/**
 * Return receiving object when it is not null or blank, after passing it to [block].
 * Otherwise return null.
 *
 * @see [String.isBlank]
 */
inline fun String?.ifNotNullOrBlank(block: (String) -> Unit): String? {
    return when {
        this.isNullOrBlank() -> null
        else -> {
            block(this)
            this
        }
    }
}

/**
 * Return receiving object when it is not null or blank. Otherwise return null.
 *
 * @see [String.isBlank]
 */
fun String?.ifNotNullOrBlank(): String? {
    return when {
        isNullOrBlank() -> null
        else ->  this
    }
}


/**
 * Return provided string percent-encoded, leaving Url query allowed characters unescaped.
 *
 * @param string A string to percent-escape for use in URI query params
 * @return Percent-escaped string, or null if [string] is null
 */
fun encodeUrlQueryAllowed(string: String?): String? {
    val escapedQueryAllowed : String =
        "!\$&\\'()*+,-./0123456789:;=?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz~"
    return Uri.encode(string, escapedQueryAllowed)
}

/**
 * Get the prefix of the String until the given Int. Correctly handles if the Int exceeds the bounds
 * of the String.
 */
fun String.prefix(int: Int) =
    if (int > length) this else substring(0, int)

/**
 * Get the suffix of the String until the given Int. Correctly handles if the Int exceeds the bounds
 * of the String.
 */
fun String.suffix(int: Int): String =
    if (int > length) this else substring(length - int, length)

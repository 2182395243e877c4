/*
 * True when every argument is null or an empty String, List, Map or Set. Any other value, such as
 * 0, makes it false, and no arguments gives true.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

val isEmptyFunc: AnyFunc = AnyFunc { args ->
    args.none {
        it != null &&
                (it !is String || it.isNotEmpty()) &&
                (it !is List<*> || it.isNotEmpty()) &&
                (it !is Map<*, *> || it.isNotEmpty()) &&
                (it !is Set<*> || it.isNotEmpty())
    }
}

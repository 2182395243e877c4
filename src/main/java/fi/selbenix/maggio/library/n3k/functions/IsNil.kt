/*
 * True when every argument is null, including when there are none.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

val isNilFunc: AnyFunc = AnyFunc { args ->
    args.none { it != null }
}

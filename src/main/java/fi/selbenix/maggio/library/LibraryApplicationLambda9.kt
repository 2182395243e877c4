/*
 * Passes a supplied PicassoProvider to LibraryApplication.onPicassoProvided and returns that
 * call's result.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.util.PicassoProvider

class LibraryApplicationLambda9 : (PicassoProvider) -> Any? {
    override fun invoke(picassoProvider: PicassoProvider): Any? {
        return LibraryApplication.onPicassoProvided(picassoProvider)
    }
}

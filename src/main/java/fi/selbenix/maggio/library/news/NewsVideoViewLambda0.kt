/*
 * Function object that takes a PicassoProvider and returns its picasso value.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.util.PicassoProvider

class NewsVideoViewLambda0 : (PicassoProvider) -> Any? {
    override fun invoke(provider: PicassoProvider): Any? {
        return provider.picasso
    }
}

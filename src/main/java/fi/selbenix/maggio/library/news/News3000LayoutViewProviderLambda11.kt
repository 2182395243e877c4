/*
 * Function object that passes a PicassoProvider to
 * News3000LayoutViewProvider.configurePicassoProvider and returns its result.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.util.PicassoProvider

class News3000LayoutViewProviderLambda11 : Function1<PicassoProvider, Any?> {
    override fun invoke(provider: PicassoProvider): Any? {
        return News3000LayoutViewProvider.configurePicassoProvider(provider = provider)
    }
}

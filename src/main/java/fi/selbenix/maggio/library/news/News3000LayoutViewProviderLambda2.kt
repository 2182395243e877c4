/*
 * Callback for a cached-image lookup. It keeps the cancel token, layout provider, view and URL
 * from construction and forwards them, together with the lookup's Optional result, to
 * News3000LayoutViewProvider.onCachedImageLookup.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Optional
import java.net.URL

class News3000LayoutViewProviderLambda2(token: CancelToken, provider: News3000LayoutViewProvider, view: NewsImageView, url: URL) :
    Function1<Optional<*>, Any?> {
    private val token: CancelToken
    private val provider: News3000LayoutViewProvider
    private val view: NewsImageView
    private val url: URL

    init {
        this.token = token
        this.provider = provider
        this.view = view
        this.url = url
    }

    override fun invoke(optional: Optional<*>): Any? {
        // The view is passed before the provider, which is a different order from the constructor.
        return News3000LayoutViewProvider.onCachedImageLookup(token, view, provider, url, optional)
    }
}

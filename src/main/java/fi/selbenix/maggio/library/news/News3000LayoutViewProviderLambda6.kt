/*
 * Callback for when a Picasso LruCache becomes available. It forwards the cache, along with the
 * URL, view, layout provider and cancel token kept from construction, to
 * News3000LayoutViewProvider.onLruCacheAvailable.
 */
package fi.selbenix.maggio.library.news

import com.squareup.picasso.LruCache
import java.net.URL

class News3000LayoutViewProviderLambda6(
    token: CancelToken,
    provider: News3000LayoutViewProvider,
    view: NewsImageView,
    url: URL,
) : Function1<LruCache, Any?> {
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

    override fun invoke(lruCache: LruCache): Any? {
        // The URL comes first and the token comes right before the cache, which is a different
        // order from the constructor.
        return News3000LayoutViewProvider.onLruCacheAvailable(url, view, provider, token, lruCache)
    }
}

/*
 * Suspending lookup that returns the largest cached asset for the stored URL, ignoring query
 * parameters. It returns null when no NewsCache is supplied.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.cache.NewsCache
import java.net.URL

internal class News3000LayoutViewProviderLocalAsyncImageProviderClosure2x1(private val url: URL) :
    suspend (NewsCache?) -> NewsCache.CachedAsset? {
    /**
     * @return null if the resource is not available.
     */
    override suspend operator fun invoke(cache: NewsCache?): NewsCache.CachedAsset? {
        val cache = cache ?: return null
        return cache.largestAssetIgnoringQueryParameters(url)
    }
}

package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.cache.NewsCache
import kotlinx.coroutines.CoroutineScope
import java.net.URL

// Looks the asset up in the cache; any failure yields null.
internal class NewsNetworkingFetchAssetClosure1x1(
    private val cache: NewsCache,
    private val url: URL
) : suspend (CoroutineScope) -> NewsCache.CachedAsset? {
    /**
     * Any cache failure becomes null, so the caller falls back to the network.
     */
    override suspend fun invoke(scope: CoroutineScope): NewsCache.CachedAsset? {
        return try {
            cache.asset(url)
        } catch (exception: Throwable) {
            null
        }
    }
}

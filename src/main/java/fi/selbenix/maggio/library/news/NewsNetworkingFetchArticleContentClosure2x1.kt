/*
 * Packages a cache lookup and parse as a suspend function value taking a CoroutineScope, with all
 * inputs held in constructor fields.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.cache.NewsCache
import kotlinx.coroutines.CoroutineScope

// Reads the article from the cache and parses it; any failure yields null.
internal class NewsNetworkingFetchArticleContentClosure2x1(
    private val cache: NewsCache,
    private val publisherId: String,
    private val contentHash: String?,
    private val networking: NewsNetworking
) : suspend (CoroutineScope) -> NewsNetworkingArticleData? {
    /**
     * The scope argument is unused; the result depends only on the fields.
     */
    override suspend fun invoke(scope: CoroutineScope): NewsNetworkingArticleData? {
        return try {
            // The lookup key is the publisher id plus the content hash, which may be null.
            val cachedArticle = cache.readArticle(
                NewsArticleIdentification(
                    publisherId = publisherId,
                    contentHash = contentHash
                )
            )

            // A cache miss returns null without calling parseArticle.
            cachedArticle?.let {
                networking.parseArticle(it.data)
            }
        } catch (exception: Throwable) {
            null
        }
    }
}

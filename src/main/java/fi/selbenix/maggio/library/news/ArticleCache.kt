/*
 * Keeps fetched article data in memory, keyed by publisher and content hash and stamped with the
 * time it was cached. Callers store and look up entries, then prune either by count through
 * limitSize or by age through the cutoff methods. Each pruning step rebuilds the map and replaces
 * the property.
 */
package fi.selbenix.maggio.library.news

internal class ArticleCache {

    data class CachedArticle(
        val cacheTime: Long,
        val article: NewsNetworkingArticleData,
    )

    data class CacheKey(
        val publisherId: String,
        val contentHash: String,
    )

    private var articles: MutableMap<CacheKey, CachedArticle> = mutableMapOf()

    fun article(key: CacheKey): CachedArticle? {
        return articles[key]
    }

    fun store(key: CacheKey, article: CachedArticle) {
        articles[key] = article
    }

    /**
     * Removes oldest articles from cache if articles count is above given limit
     *
     * The sizeLimit / 2 oldest added articles are removed
     *
     * @param sizeLimit Maximum size of cache to keep in storage
     */
    fun limitSize(sizeLimit: Int) {
        // Keys are sorted oldest first by cacheTime, and the first sizeLimit / 2 are dropped. For
        // example, 10 entries with a limit of 8 drop 4 and keep 6.
        if (articles.size > sizeLimit) {
            articles
                .keys
                .sortedWith { key1, key2 ->
                    compareValues(
                        articles[key1]!!.cacheTime,
                        articles[key2]!!.cacheTime
                    )
                }
                .drop(sizeLimit / 2)
                .let { listToKeep ->
                    articles = mutableMapOf<CacheKey, CachedArticle>().apply {
                        // Inside apply, articles still names the old map, because the new one is
                        // only assigned after apply returns.
                        listToKeep.forEach { key -> put(key, articles[key]!!) }
                    }
                }
        }
    }

    fun removeArticlesCreatedBeforeCutoff(cutoffTimestamp: Long) {
        // Entries stamped exactly at the cutoff are kept. Reads inside apply come from the
        // previous map.
        articles = mutableMapOf<CacheKey, CachedArticle>().apply {
            articles.forEach { (cacheKey, cachedArticle) ->
                if (cachedArticle.cacheTime >= cutoffTimestamp) {
                    put(cacheKey, cachedArticle)
                }
            }
        }
    }

    fun removeArticlesOlderThan(ttlInMilliseconds: Long, nowInMilliseconds: Long) {
        // For example, now 10000 and ttl 3000 give a cutoff of 7000, so an entry cached at 7000
        // survives.
        val cutoffTimestamp = nowInMilliseconds - ttlInMilliseconds
        removeArticlesCreatedBeforeCutoff(cutoffTimestamp)
    }
}

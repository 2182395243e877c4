/*
 * Reads a cached article for an identification. With a content hash, the row is looked up by
 * publisher id and hash, and its feed article blob is paired with the given id. Without a hash,
 * the cache's own read by publisher id is used.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.maggio.library.news.NewsArticleIdentification

import kotlinx.coroutines.CoroutineScope

internal class NewsCacheReadArticleClosure2(
    private val id: NewsArticleIdentification,
    private val cache: NewsCache
) : suspend (CoroutineScope) -> NewsCache.CachedArticle? {
    override suspend fun invoke(scope: CoroutineScope): NewsCache.CachedArticle? {
        val contentHash = id.contentHash
        return if (contentHash != null) {
            cache.database.cursor(SqlStatements.articleReadSql, arrayOf(id.publisherId, contentHash)) { cursor ->
                val data = catchAsNull {
                    cursor.getBlob(cursor.getColumnIndex("article_feed_article"))
                } ?: return@cursor null
                NewsCache.CachedArticle(
                    id,
                    data
                )
            }
        } else {
            // Here the match uses the publisher id alone.
            cache.readArticle(id.publisherId)
        }
    }
}

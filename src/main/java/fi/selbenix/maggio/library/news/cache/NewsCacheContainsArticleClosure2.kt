/*
 * Answers whether the news cache holds an article. With a content hash it checks the database by
 * publisher id and hash. Without one, it falls back to the cache's own read by publisher id.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.maggio.library.news.NewsArticleIdentification

import kotlinx.coroutines.CoroutineScope

internal class NewsCacheContainsArticleClosure2(
    private val id: NewsArticleIdentification,
    private val cache: NewsCache
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val contentHash = id.contentHash
        return if (contentHash != null) {
            catchAsNull {
                val statement = cache.database.statement(SqlStatements.articleExistsSql)
                statement.bindString(1, id.publisherId)
                statement.bindString(2, contentHash)
                // Only an exact result of 1 counts as present. Any other number gives false, and
                // so does a null from catchAsNull.
                statement.simpleQueryForLong() == 1L
            } ?: false
        } else {
            cache.readArticle(id.publisherId) != null
        }
    }
}

/*
 * Clears the whole news cache by deleting every row from the article link, offline, asset and
 * article tables inside one database transaction, as a suspending function of a coroutine scope.
 */
package fi.selbenix.maggio.library.news.cache

import kotlinx.coroutines.CoroutineScope

internal class NewsCacheDeleteAllClosure2(
    private val cache: NewsCache
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cache.database.transaction { database ->
            database.execSQL("DELETE FROM article_to_asset")
            database.execSQL("DELETE FROM article_offline")
            database.execSQL("DELETE FROM asset")
            database.execSQL("DELETE FROM article")
        }
    }
}

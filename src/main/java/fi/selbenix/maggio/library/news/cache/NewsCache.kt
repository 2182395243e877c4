/*
 * Keeps news articles and their assets in a SQL database and records which articles each section
 * feed keeps for offline reading. Articles are keyed by publisher id plus content hash, and a null
 * hash is always bound as an empty string. Public suspend methods run their statements through
 * withOuterScopeContext on the injected context, which by default is one single-thread dispatcher,
 * so database work from different callers is serialized. Save times come from the injected clock
 * in whole seconds, and deleteOrphanedArticles compares against that same clock.
 */
package fi.selbenix.maggio.library.news.cache

import android.annotation.SuppressLint
import fi.selbenix.common.IntSize
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.stringWithoutQuery
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The defaults give an in-memory database, a new single-thread dispatcher per instance and the
 * system clock, so tests can inject their own clock to control save and expiry times.
 */
@SuppressLint("Range")
class NewsCache(
    internal val database: NewsCacheDatabase = NewsCacheDatabase(NewsCacheDatabase.Location.Memory),
    private val context: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    private val clock: () -> Date = { Date() },
) {

    // Equality is overridden because a data class compares ByteArray fields by identity; here two
    // articles are equal when ids match and the bytes match element by element.
    data class CachedArticle(
        val id: NewsArticleIdentification,
        val data: ByteArray,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedArticle

            if (id != other.id) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        /**
         * Uses the content hash of the bytes so that equal articles, as defined by equals, always
         * produce equal hash codes.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + data.contentHashCode()
            return result
        }
    }

    fun create() {
        database.create()
    }

    suspend fun readArticle(identification: NewsArticleIdentification): CachedArticle? =
        withOuterScopeContext(context, NewsCacheReadArticleClosure2(identification, this))

    // Reads the latest cached version of the article with the given publisher id.
    internal suspend fun readArticle(publisherId: String): CachedArticle? {
        // Looks up the content hash of the newest saved version. Any throwable from the query
        // gives null, and the method then returns null without a second lookup.
        val contentHash = database.statement(SqlStatements.articleLatestVersionContentHashReadSql).run {
            bindString(1, publisherId)
            try {
                simpleQueryForString()
            } catch (ex: Throwable) {
                null
            }
        } ?: return null

        // Goes through the public readArticle, so the full read runs on the cache context like
        // every other read.
        return readArticle(NewsArticleIdentification(publisherId, contentHash))
    }

    private fun addOfflineRow(
        identification: NewsArticleIdentification,
        sectionFeedUrl: URL
    ) {
        database.statement(SqlStatements.articleOfflineInsertSql).apply {
            bindString(1, identification.publisherId)
            bindString(2, identification.contentHash ?: "")
            bindString(3, sectionFeedUrl.toString())
            execute()
        }
    }

    // Converts milliseconds to whole seconds by truncating, e.g. 1,234,567 ms gives 1234.
    private val nowSeconds: Long
        get() {
            return clock().time / 1000
        }

    suspend fun keepArticleForOffline(
        id: NewsArticleIdentification,
        sectionUrl: URL,
        article: ByteArray
    ) {
        // The article row and the offline row are written as two separate statements with no
        // surrounding transaction, and the article is stored first.
        return withOuterScopeContext(context) {
            database.statement(SqlStatements.articleSaveSql).apply {
                bindString(1, id.publisherId)
                bindString(2, id.contentHash ?: "")
                bindLong(3, nowSeconds)
                bindBlob(4, article)
                execute()
            }
            addOfflineRow(id, sectionUrl)
        }
    }

    suspend fun containsArticle(identification: NewsArticleIdentification) : Boolean =
        withOuterScopeContext(context, NewsCacheContainsArticleClosure2(identification, this))

    // The offline row is added first, then the save time of the matching stored article is
    // refreshed to now. The article bytes are not rewritten.
    suspend fun markArticleForOffline(
        id: NewsArticleIdentification,
        sectionUrl: URL
    ) {
        return withOuterScopeContext(context) {
            addOfflineRow(id, sectionUrl)
            database.statement(SqlStatements.articleUpdateSaveTimeSql).apply {
                bindLong(1, nowSeconds)
                bindString(2, id.publisherId)
                bindString(3, id.contentHash ?: "")
                execute()
            }
        }
    }

    data class CachedAsset(
        val data: ByteArray,
        val contentType: String,
        val size: IntSize?
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedAsset

            if (!data.contentEquals(other.data)) return false
            if (contentType != other.contentType) return false
            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + contentType.hashCode()
            result = 31 * result + (size?.hashCode() ?: 0)
            return result
        }
    }

    suspend fun saveAsset(
        articleId: NewsArticleIdentification,
        assetUrl: URL,
        contentType: String,
        imageSize: IntSize?,
        data: ByteArray,
    ) {
        return withOuterScopeContext(context) {
            // The asset row and its mapping to the article share one transaction, so a failure
            // leaves neither of them behind.
            database.transaction {
                val stringUrl = assetUrl.toString()
                // The URL is also stored without its query so that
                // largestAssetIgnoringQueryParameters can match variants that differ only in query
                // parameters.
                val stringWithoutQuery = assetUrl.stringWithoutQuery()
                database.statement(SqlStatements.assetInsertSql).apply {
                    bindString(1, stringUrl)
                    bindString(2, stringWithoutQuery)
                    bindString(3, contentType)
                    // Width and height are bound together: both come from imageSize, or both are
                    // NULL when there is no size.
                    if (imageSize != null) {
                        bindLong(4, imageSize.width.toLong())
                        bindLong(5, imageSize.height.toLong())
                    } else {
                        bindNull(4)
                        bindNull(5)
                    }
                    bindBlob(6, data)
                    execute()
                }
                database.statement(SqlStatements.assetMappingInsertSql).apply {
                    bindString(1, articleId.publisherId)
                    bindString(2, articleId.contentHash ?: "")
                    bindString(3, stringUrl)
                    execute()
                }
            }
        }
    }

    suspend fun asset(url: URL): CachedAsset? =
        withOuterScopeContext(context, NewsCacheAssetClosure2(this, url))

    suspend fun largestAssetIgnoringQueryParameters(url: URL): CachedAsset? =
        withOuterScopeContext(context, NewsCacheLargestAssetIgnoringQueryParametersClosure2(this, url))

    // Loads the given ids into a table that is created and then dropped inside one transaction,
    // and runs the unmark statement for the section while that table exists.
    suspend fun unmarkOffline(sectionUrl: URL, articlesNotIn: Collection<NewsArticleIdentification>) {
        withOuterScopeContext(context) {
            database.transaction {
                it.execSQL(SqlStatements.sectionFeedIdsTableDefinition)
                database.statement(SqlStatements.sectionFeedIdsInsertSql).apply {
                    for (article in articlesNotIn) {
                        // One compiled statement is reused for every id, and its bindings are
                        // cleared before each row.
                        clearBindings()
                        bindString(1, article.publisherId)
                        bindString(2, article.contentHash ?: "")
                        execute()
                    }
                }
                database.statement(SqlStatements.articleUnmarkOfflineSql).apply {
                    bindString(1, sectionUrl.toString())
                    execute()
                }
                // The table is dropped before commit, so each call starts from its own definition
                // and gets no rows left over from an earlier call.
                it.execSQL(SqlStatements.sectionFeedIdsTableDropSql)
            }
        }
    }

    suspend fun deleteUnknownSectionReferences(newsFeedUrls: Collection<URL>) {
        withOuterScopeContext(context) {
            database.transaction {
                // Same pattern as unmarkOffline: the known feed URLs fill a table, the filter
                // statement runs against it, and the table is dropped inside the same transaction.
                it.execSQL(SqlStatements.sectionFeedUrlTableDefinition)
                database.statement(SqlStatements.sectionFeedUrlsInsertSql).apply {
                    for (url in newsFeedUrls) {
                        clearBindings()
                        bindString(1, url.toString())
                        execute()
                    }
                }
                it.execSQL(SqlStatements.sectionFeedUrlFilterSql)
                it.execSQL(SqlStatements.sectionFeedUrlsTableDrop)
            }
        }
    }

    suspend fun deleteOrphanedArticles() {
        withOuterScopeContext(context) {
            database.transaction {
                // Passes the current time in seconds to the orphan-article delete.
                database.statement(SqlStatements.articleDeleteOrphanedSql).apply {
                    bindLong(1, nowSeconds)
                    execute()
                }
                // Runs after the article delete in the same transaction, so the asset cleanup sees
                // the articles as they are once that delete has finished.
                it.execSQL(SqlStatements.deleteOrphanedAssetsSql)
            }
        }
    }

    suspend fun vacuum() {
        withOuterScopeContext(context) {
            database.vacuum()
        }
    }

    suspend fun deleteAll() {
        withOuterScopeContext(context, NewsCacheDeleteAllClosure2(this))
    }

    // Not routed through the cache context, so it runs on the caller's thread.
    fun getFileSize(): Long? {
        return database.getFileSize()
    }
}

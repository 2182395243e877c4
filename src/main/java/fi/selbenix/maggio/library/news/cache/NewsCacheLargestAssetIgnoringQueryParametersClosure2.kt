/*
 * Reads one cached asset for a URL with its query string removed, using
 * SqlStatements.assetReadLargestSql, and builds a NewsCache.CachedAsset from the first row
 * returned. It returns null when no row matches.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.IntSize
import fi.selbenix.common.extensions.stringWithoutQuery

import java.net.URL

import kotlinx.coroutines.CoroutineScope

internal class NewsCacheLargestAssetIgnoringQueryParametersClosure2(
    private val cache: NewsCache,
    private val url: URL
) : suspend (CoroutineScope) -> NewsCache.CachedAsset? {
    override suspend fun invoke(scope: CoroutineScope): NewsCache.CachedAsset? {
        // The URL without its query is the only bind argument, so URLs that differ only in their
        // query parameters match the same rows.
        return cache.database.cursor(SqlStatements.assetReadLargestSql, arrayOf(url.stringWithoutQuery())) { cursor ->
            if (!cursor.moveToFirst()) return@cursor null
            val imageData = cursor.getBlob(cursor.getColumnIndex("data"))
            val contentType = cursor.getString(cursor.getColumnIndex("content_type"))

            // The size is only known when both dimensions can be read
            val width = catchAsNull { cursor.getInt(cursor.getColumnIndex("width")) }
            val height = catchAsNull { cursor.getInt(cursor.getColumnIndex("height")) }
            val imageSize = if (width != null && height != null) IntSize(width, height) else null

            NewsCache.CachedAsset(
                imageData,
                contentType,
                imageSize
            )
        }
    }
}

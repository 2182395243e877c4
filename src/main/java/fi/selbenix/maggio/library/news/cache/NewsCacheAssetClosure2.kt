/*
 * Reads one cached asset for a URL from the news cache database and builds a cached asset from its
 * data, content type and optional pixel size. The whole query runs inside catchAsNull, and its
 * outcome is the nullable result of this suspend function.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.common.IntSize

import java.net.URL

import kotlinx.coroutines.CoroutineScope

internal class NewsCacheAssetClosure2(
    private val cache: NewsCache,
    private val url: URL
) : suspend (CoroutineScope) -> NewsCache.CachedAsset? {
    override suspend fun invoke(scope: CoroutineScope): NewsCache.CachedAsset? {
        return catchAsNull {
            // The URL's string form is the only bound parameter of the asset read statement.
            cache.database.cursor(SqlStatements.assetReadSql, arrayOf(url.toString())) { cursor ->
                val imageData = cursor.getBlob(cursor.getColumnIndex("data"))
                val contentType = cursor.getString(cursor.getColumnIndex("content_type"))

                // The size is only known when both dimensions can be read
                val width = catchAsNull { cursor.getInt(cursor.getColumnIndex("width")) }
                val height = catchAsNull { cursor.getInt(cursor.getColumnIndex("height")) }
                // A partial size is never built: a width of 800 with an unreadable height gives a
                // null size.
                val imageSize = if (width != null && height != null) IntSize(width, height) else null

                NewsCache.CachedAsset(
                    imageData,
                    contentType,
                    imageSize
                )
            }
        }
    }
}

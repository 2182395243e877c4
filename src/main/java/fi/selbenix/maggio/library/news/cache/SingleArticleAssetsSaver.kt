/*
 * Downloads an article's gallery photos and other assets and stores them in the news cache.
 * cache() first handles gallery photos that have a localName, requesting them at a size bounded by
 * a square whose side is the display's longer side. Each is downloaded on the network context, its
 * bounds are decoded on the CPU pool, and its bytes, mime type and size are saved. It then
 * downloads the article's plain asset URLs the same way but saves them without a size. A failed
 * fetch skips only that URL, and assets are handled one at a time in list order.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.Context
import android.graphics.BitmapFactory

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsNetworkingResult
import fi.selbenix.maggio.library.news.model.NewsPhoto

import java.net.URL

import kotlinx.coroutines.withContext

class SingleArticleAssetsSaver(
    context: Context,
    private val newsCache: NewsCache,
    private val newsNetworking: NewsNetworking
) {
    /**
     * Computed once at construction; for example, a 1080x2400 display gives 2400x2400.
     */
    private val maxScreenSize: IntSize = maxScreenSizeForNewsCache(context)

    // Generates the photo scaled url based on display resolution if the photo is scalable, otherwise returns the normal url as is
    private fun photoUrl(photo: NewsPhoto): String =
            if (photo.canScale) {
                ScaledImageUrlProvider.scaledImageUrl(photo.url, maxScreenSize, 1, fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode.FIT)
            }
            else {
                photo.url
            }

    // Reads only the image bounds; returns null if the bytes can't be decoded
    internal fun readImageSize(bs: ByteArray): IntSize? {
        val option = BitmapFactory.Options()
        // With only bounds requested, no pixel memory is allocated, and decodeByteArray fills only
        // outWidth and outHeight.
        option.inJustDecodeBounds = true

        BitmapFactory.decodeByteArray(bs, 0, bs.size, option)

        val width = option.outWidth
        val height = option.outHeight

        // BitmapFactory leaves both values at -1 when the bytes cannot be decoded as an image.
        return if (width != -1 && height != -1) {
            IntSize(width, height)
        } else {
            null
        }
    }

    suspend fun cache(article: NewsArticleFeedArticle, identification: NewsArticleIdentification) {
        val photoUrls: ArrayList<String> = ArrayList()
        article.photoGalleries?.let { photoGalleries ->
            for (photo in photoGalleries.flatten()) {
                // Photos without a localName are neither downloaded nor cached.
                if (photo.localName != null) {
                    // The scaled URL, not photo.url, is what gets fetched and then passed to
                    // saveAsset as the asset's URL.
                    photoUrls.add(photoUrl(photo))
                }
            }
        }

        for (url in photoUrls) {
            // Download
            val download = withContext(CoroutineContexts.INSTANCE.network) {
                val result = newsNetworking.fetchAsset(url)

                return@withContext if (result is NewsNetworkingResult.Ok) {
                    // The stream is read fully and closed inside the network context, so the CPU
                    // step receives plain bytes only.
                    val data = result.content.use { it.readBytes() }
                    Pair(data, result.mimeType)
                } else {
                    // A null result makes the caller's continue skip this URL without saving
                    // anything.
                    null
                }
            } ?: continue

            // Parse image size on CPU pool
            val (data, mimeType) = download
            val imageSize = withContext(CoroutineContexts.INSTANCE.cpuPool) {
                readImageSize(data)
            }

            // Save to cache
            newsCache.saveAsset(identification, URL(url), mimeType, imageSize, data)
        }

        // Cache assets in feed article object
        val assetUrls: ArrayList<String> = ArrayList()
        article.assets?.let { assets ->
            for (asset in assets) {
                assetUrls.add(asset.url)
            }
        }

        for (url in assetUrls) {
            // Download
            val download = withContext(CoroutineContexts.INSTANCE.network) {
                val result = newsNetworking.fetchAsset(url)

                return@withContext if (result is NewsNetworkingResult.Ok) {
                    val data = result.content.use { it.readBytes() }
                    Pair(data, result.mimeType)
                } else {
                    null
                }
            } ?: continue

            // Save to cache
            val (data, mimeType) = download
            // Plain assets are not decoded, so no image size is stored for them.
            newsCache.saveAsset(identification, URL(url), mimeType, null, data)
        }
    }
}

// Square size whose side is the longer side of the display
fun maxScreenSizeForNewsCache(context: Context): IntSize {
    val displayResolution = Helpers.getDisplayResolution(context)
    // Taking the larger side gives the same bound in portrait and landscape.
    val max = Math.max(displayResolution.width, displayResolution.height)
    return IntSize(max, max)
}

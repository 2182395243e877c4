package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue
import fi.selbenix.maggio.reader.rendering.TiledBitmap
import kotlin.math.ceil

/**
 * Page images of the editions reader: a page's thumbnail, and the page drawn by the native
 * renderer from its MDF files at the size it is shown in, in tiles. When the page can't be drawn,
 * its thumbnail stands in. Images are kept in a memory cache that takes up to an eighth of the
 * heap.
 */
class EditionsReaderImageProvider(density: Float) {
    private val useGammaCorrection = ceil(density) >= 2

    private val cache = object : LruCache<String, PageBitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: PageBitmap): Int = EditionsReaderImageCacheKt.imageMemory(value)
    }

    fun requestThumbnail(page: Page): Bitmap? {
        val key = "${page.id}:thumbnail"
        (cache.get(key) as? PageBitmap.Image)?.let { return it.bitmap }

        val bitmap = BitmapFactory.decodeFile(page.paths.thumbnailPath) ?: run {
            Log.warn("Could not decode thumbnail ${page.paths.thumbnailPath}")
            return null
        }
        cache.put(key, PageBitmap.Image(bitmap))
        return bitmap
    }

    internal fun requestTiledImage(page: Page, size: IntSize): PageBitmap? {
        if (size.width <= 0 || size.height <= 0) return null

        val key = "${page.id}:${size.width}x${size.height}"
        cache.get(key)?.let { return it }

        val tiles = try {
            ImageRenderQueue.drawTiledBitmapScaled(
                page.paths.mdfPath,
                page.paths.bitmapStorePath,
                page.paths.textStorePath,
                page.paths.commonBitmapPath,
                size.width,
                size.height,
                useGammaCorrection,
            )
        } catch (throwable: Throwable) {
            Log.warn("Rendering page ${page.id} failed: $throwable")
            null
        }

        val pageBitmap = tiles?.let { PageBitmap.TiledImage(TiledBitmap(it, size.width, size.height, TILE_DIVIDER)) }
            ?: requestThumbnail(page)?.let { PageBitmap.Image(it) }
            ?: return null
        cache.put(key, pageBitmap)
        return pageBitmap
    }

    fun purgeCache() {
        cache.evictAll()
    }

    private companion object {
        // The native renderer draws a page in 8 x 8 tiles
        const val TILE_DIVIDER = 8
    }
}

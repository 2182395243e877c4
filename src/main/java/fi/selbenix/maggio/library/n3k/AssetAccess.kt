/*
 * Exposes named lookups of raw bytes, font files and drawables as swappable functions; the
 * companion binds them to an AssetPack either directly or through per-kind LRU caches.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.util.LruCache
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.io.File

data class AssetAccess(
  private val dataForFile: (String) -> ByteArray?,
  private val fontFile: (String) -> File?,
  private val loadImage: (String) -> Drawable?,
) {
  fun data(name: String) = dataForFile(name)
  fun font(name: String) = fontFile(name)
  fun image(name: String) = loadImage(name)

  companion object {
    @JvmStatic
    fun newCachingWithAssetPack(assetPack: AssetPack): AssetAccess {
      // Each cache holds at most 20 entries, as default LruCache sizing counts one per entry.
      val dataCache = LruCache<String, ByteArray>(20)
      val fontCache = LruCache<String, File>(20)
      val imageCache = LruCache<String, Drawable>(20)
      return AssetAccess(
        dataForFile = dataCache.memoized(assetPack::getDataFile),
        fontFile = fontCache.memoized(assetPack::fontFile),
        loadImage = imageCache.memoized(assetPack::getDrawable),
      )
    }

    @JvmStatic
    fun newWithAssetPack(assetPack: AssetPack) =
      AssetAccess(
        dataForFile = assetPack::getDataFile,
        fontFile = assetPack::fontFile,
        loadImage = assetPack::getDrawable,
      )
  }
}

/**
 * On a miss, calls f and caches only non-null results, so a missing asset is requested again every
 * time.
 */
private fun <V> LruCache<String, V>.memoized(f: (String) -> V?) =
  { key: String -> this[key] ?: f(key)?.also { this.put(key, it) } }

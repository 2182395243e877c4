/*
 * Rewrites image URLs by adding size, pixel-ratio and mode query parameters, plus optional
 * center-x/center-y focus parameters. scaledImageUrl first passes the URL through
 * centeredImageUrl, then checks an LRU cache keyed on scale, centered URL, size and mode. On a
 * miss it parses the URL, swaps the relevant query pairs, rebuilds the query string and caches the
 * result. URLs that fail to parse are logged and returned unchanged, and are not cached.
 */
package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.NetworkUtils
import java.net.MalformedURLException
import java.net.URL

object ScaledImageUrlProvider {

    /**
     * Adds url query parameters to change the width, height and resolution of an image.
     */

    enum class ScaledImageMode {
        CROP, FIT, STRETCH;

        /**
         * Value written into the "mode" query parameter.
         */
        internal val modeString: String
            get() = when (this) {
                CROP -> "crop"
                FIT -> "fit"
                STRETCH -> "stretch"
            }
    }

    /**
     * Unpacks targetSize and forwards. This overload takes scale before mode, while the one it
     * calls takes mode before scale.
     */
    fun scaledImageUrl(imageUrl: String, targetSize: IntSize, scale: Int, mode: ScaledImageMode = ScaledImageMode.STRETCH, centerX: Float? = null, centerY: Float? = null) =
        scaledImageUrl(imageUrl, targetSize.width, targetSize.height, mode, scale, centerX, centerY)

    fun scaledImageUrl(imageUrl: String, width: Int, height: Int, mode: ScaledImageMode = ScaledImageMode.STRETCH, scale: Int, centerX: Float? = null, centerY: Float? = null): String {
        val centeredUrl = centeredImageUrl(imageUrl, centerX, centerY)
        // CoverUrlCacheKey has no scale field, so scale is prefixed onto the URL string. For
        // example, scale 2 and scale 3 for the same URL give keys "2:…" and "3:…", which stay
        // distinct.
        val urlCacheKey = CoverUrlCacheKey("$scale:$centeredUrl", width, height, mode)
        val alreadyFoundUrlFromCache = urlCache[urlCacheKey]
        if (alreadyFoundUrlFromCache != null) {
            return alreadyFoundUrlFromCache
        } else {
            val originalUrl: URL

            try {
                originalUrl = URL(centeredUrl)
            } catch (exception: MalformedURLException) {
                Log.error(exception)
                // The malformed result is not cached, so every later call parses the URL and logs
                // again.
                return centeredUrl
            }

            val modifiedParams = queryParamsByModifyingOriginalParams(originalUrl, width, height, scale, mode)
            val queryString = NetworkUtils.queryStringFromQueryParams(modifiedParams)
            val modifiedUrl = urlStringByReplacingQuery(originalUrl, queryString)

            urlCache.put(urlCacheKey, modifiedUrl)

            return modifiedUrl
        }
    }

    fun centeredImageUrl(imageUrl: String, centerX: Float? = null, centerY: Float? = null): String {
        // Both coordinates are required. If either is null the URL passes through unchanged.
        centerY ?: return imageUrl
        centerX ?: return imageUrl

        val originalUrl: URL

        try {
            originalUrl = URL(imageUrl)
        } catch (exception: MalformedURLException) {
            Log.error(exception)
            return imageUrl
        }

        val modifiedParams = centeredQueryParamsByModifyingOriginalParams(originalUrl, centerX, centerY)
        val queryString = NetworkUtils.queryStringFromQueryParams(modifiedParams)
        return urlStringByReplacingQuery(originalUrl, queryString)
    }

    private fun queryParamsByModifyingOriginalParams(originalUrl: URL, width: Int, height: Int, scale: Int, mode: ScaledImageMode): List<QueryKeyValuePair> {
        // Any existing width, height and mode pairs are dropped so the new ones replace them.
        // Other pairs keep their order, and the four new pairs are appended at the end.
        return originalUrl.queryParams()
            .filter { !(it.key == "width" || it.key == "height" || it.key == "mode") }
            .toMutableList()
            .apply {
                add(QueryKeyValuePair("width", width.toString()))
                add(QueryKeyValuePair("height", height.toString()))
                add(QueryKeyValuePair("dpr", scale.toString()))
                add(QueryKeyValuePair("mode", mode.modeString))
            }
    }

    private fun centeredQueryParamsByModifyingOriginalParams(originalUrl: URL, centerX: Float, centerY: Float): List<QueryKeyValuePair> {
        return originalUrl.queryParams()
            .filter { !(it.key == "center-x" || it.key == "center-y") }
            .toMutableList()
            .apply {
                // Float.toString writes 0.5f as "0.5".
                add(QueryKeyValuePair("center-x", centerX.toString()))
                add(QueryKeyValuePair("center-y", centerY.toString()))
            }
    }

    private fun urlStringByReplacingQuery(originalUrl: URL, query: String): String {
        val urlString = originalUrl.toString()
        val originalQuery = originalUrl.query
        return if (originalQuery.isNullOrBlank()) {
            "$urlString?$query"
        } else {
            urlString.replace(originalQuery, query)
        }
    }

    data class CoverUrlCacheKey(val imageUrl: String, val width: Int, val height: Int, val mode: ScaledImageMode)

    /**
     * Holds at most 1024 entries and evicts the least recently used one. Keys compare by
     * data-class equality.
     */
    private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)
}

/*
 * Turns a DisplayItem.Image into the URL to load, based on its size parameters. SCREEN fits the
 * image size into a square screen box and asks for a cropped scale, LAYOUT asks for the image's
 * own size in its own mode, and NONE keeps the original URL. All scaling goes through makeUrl,
 * which rounds the size and hands it to the injected ScaledURLMaker. The screen box is set at
 * construction and can be replaced later through updateScreenSize.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.Size
import java.net.URL

/**
 * Builds scaled image URLs for N3K display images.
 */
class News3000ImageURLMaker(
    private val scaledURLMaker: ScaledURLMaker = ScaledURLMaker.default,
    screenSize: Size,
    private val screenScale: Int,
) {
    /**
     * Wraps the function that builds a scaled URL from a source URL, target size, zoom and mode.
     * It returns null when no URL can be made, so a different builder can be passed to the
     * constructor.
     */
    data class ScaledURLMaker(
        val call: (URL, Size, Int, ScaledImageUrlProvider.ScaledImageMode) -> URL?,
    ) {
        companion object {
            val default: ScaledURLMaker = ScaledURLMaker { url, size, zoom, scaledImageMode ->
                val scaledUrl = try {
                    // Width and height are truncated with toInt, so 300.9 becomes 300. Any
                    // exception from building or parsing the URL becomes a null result instead of
                    // being thrown to the caller.
                    URL(
                        ScaledImageUrlProvider.scaledImageUrl(
                            url.toString(),
                            IntSize(size.width.toInt(), size.height.toInt()),
                            zoom,
                            scaledImageMode,
                        ),
                    )
                } catch (e: Exception) {
                    null
                }
                return@ScaledURLMaker scaledUrl
            }
        }
    }

    // Square size using the larger of the screen's dimensions.
    private var screenSize: Size = screenSize.let { Size(maxOf(it.width, it.height), maxOf(it.width, it.height)) }

    fun urlForImage(image: DisplayItem.Image): URL? {
        // An image without a URL yields null before any scaling is tried.
        val baseUrl = image.url ?: return null
        var url: URL? = baseUrl

        when (image.sizeParameters) {
            ImageNode.SizeParameters.SCREEN -> {
                var size = image.size
                size = size.aspectFitInEnclosing(screenSize)
                url = makeUrl(baseUrl, size, screenScale, ScaledImageUrlProvider.ScaledImageMode.CROP)
            }

            // Returns baseUrl unchanged, because url was set to it above.
            ImageNode.SizeParameters.NONE -> {
                // Keep the image as-is.
            }

            ImageNode.SizeParameters.LAYOUT -> {
                url = layoutUrl(baseUrl, image.size, screenScale, image.mode.scaledImageMode)
            }
        }

        return url
    }

    /**
     * Lets callers pick their own zoom and mode instead of screenScale and the image's mode. It
     * returns null when the image has no URL.
     */
    fun layoutUrl(
        image: DisplayItem.Image,
        zoom: Int,
        mode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? {
        return layoutUrl(image.url ?: return null, image.size, zoom, mode)
    }

    private fun layoutUrl(
        url: URL,
        size: Size,
        zoom: Int,
        scaledImageMode: ScaledImageUrlProvider.ScaledImageMode,
    ): URL? {
        return makeUrl(url, size, zoom, scaledImageMode)
    }

    private fun makeUrl(url: URL, size: Size, zoom: Int, scaledImageMode: ScaledImageUrlProvider.ScaledImageMode): URL? {
        // The size is rounded with RoundMode.UP before the default maker truncates it with toInt,
        // so the rounding here decides the integer size that is requested.
        return scaledURLMaker.call(url, size.rounded(Size.RoundMode.UP), zoom, scaledImageMode)
    }

    /**
     * Stores the given size as it is, without the squaring that the constructor applies.
     */
    fun updateScreenSize(size: Size) {
        this.screenSize = size
    }
}

/*
 * Picasso callback for a fallback image load. Success switches the video view to image mode, while
 * failure tries the blurhash placeholder before calling loadFallback.
 */
package fi.selbenix.maggio.library.news

import com.squareup.picasso.Callback
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.util.BlurHashDecoder

class NewsVideoViewLoadFallbackImageClosure1x1(
    private val view: NewsVideoView,
    private val fallbackImage: DisplayItem.FallbackImage,
) : Callback {
    override fun onSuccess() {
        view.mode = NewsVideoView.Mode.Image
    }

    /**
     * The blurhash is decoded at the view's current width and height; loadFallback runs only when
     * there is no blurhash or decoding returns null.
     */
    override fun onError(e: Exception) {
        // Show the blurhash placeholder if it decodes, otherwise fall back further
        fallbackImage.blurhash
            ?.let { BlurHashDecoder.decode(it, view.width, view.height) }
            ?.let {
                view.fallbackImageView.setImageBitmap(it)
                view.mode = NewsVideoView.Mode.Image
            } ?: view.loadFallback()
    }
}

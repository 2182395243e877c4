/*
 * Captures a video view and its fallback image, so that NewsVideoView.loadFallbackImageWithPicasso
 * can load that image once a Picasso instance is supplied.
 */
package fi.selbenix.maggio.library.news

import com.squareup.picasso.Picasso
import fi.selbenix.maggio.library.n3k.DisplayItem

class NewsVideoViewLambda3(
    val view: NewsVideoView,
    val fallbackImage: DisplayItem.FallbackImage,
) : (Picasso) -> Any? {
    override fun invoke(picasso: Picasso): Any? {
        return NewsVideoView.loadFallbackImageWithPicasso(fallbackImage, view, picasso)
    }
}

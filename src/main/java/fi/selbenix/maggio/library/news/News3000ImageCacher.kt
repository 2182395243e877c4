/*
 * Turns display images into URLs with the URL maker and hands the results to the precache callback
 * in one batch.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.DisplayItem
import java.net.URL

/**
 * Requests precaching of images.
 */
internal class News3000ImageCacher(
    private val urlMaker: News3000ImageURLMaker,
    private val precacheImages: (Collection<URL>) -> Unit
) {
  private fun urlFor(image: DisplayItem.Image): URL? = urlMaker.urlForImage(image)

  fun cacheImages(images: List<DisplayItem.Image>) {
    // Images without a URL are dropped, and the callback runs even when none remain.
    val urls = images.mapNotNull { urlFor(it) }
    precacheImages(urls)
  }
}

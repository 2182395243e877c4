/*
 * Describes one native ad page: an image with its name and size, a list of link layers, and an
 * optional animated scroll-button name. Each link layer carries a url and is either an image given
 * by imageName or a rectangle given by rect.
 */
package fi.selbenix.ads

import fi.selbenix.common.IntSize

data class NativePageConfig(val image: Image, val links: List<LinkLayer>, val animatedScrollButtonName: String?) {
    data class Image(val name: String, val size: IntSize)
    sealed interface LinkLayer {
        val url: String

        sealed interface Image : LinkLayer {
            val imageName: String
        }

        sealed interface Rect : LinkLayer {
            val rect: DoubleRect
        }
    }

    data class LinkImage(override val url: String, override val imageName: String) : LinkLayer.Image
    data class LinkRect(override val url: String, override val rect: DoubleRect) : LinkLayer.Rect
}

/*
 * Turns a tap on a page overlay into page coordinates and reports the first link whose rectangle
 * contains it. The caller must set size to the overlay's laid-out size, or taps are ignored.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.EditionsLink
import fi.selbenix.maggio.reader.editions.Page

class LinksOverlayState(
    val page: Page,
    val onLinkClicked: (EditionsLink) -> Unit
) {
    var size: IntSize = IntSize.Zero

    fun handleTap(offset: Offset) {
        // A zero dimension would make the scale factors below divide by zero, so taps before
        // layout do nothing.
        if (size.width == 0 || size.height == 0) return

        // For example, a page 1000 units wide shown 500 pixels wide gives dx 2, so a tap at x 100
        // is tested at x 200.
        val dx = page.size.width.toFloat() / size.width
        val dy = page.size.height.toFloat() / size.height

        val hitX = offset.x * dx
        val hitY = offset.y * dy

        // If link rectangles overlap, the one earliest in the list wins; when links is null, no
        // callback is made.
        page.links?.firstOrNull { it.rect.contains(hitX, hitY) }?.let { tappedLink ->
            onLinkClicked(tappedLink)
        }
    }
}

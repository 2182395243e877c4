/*
 * Tracks the image for one page item and loads its bitmap in the background when the layout size
 * or zoom changes. setNewSize picks the target pixel size and launches requestImage on the given
 * scope. requestImage shows a thumbnail first, then replaces it with a tiled image at that size.
 * bitmap is Compose state, so each assignment redraws any composable that reads it.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.maggio.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import fi.selbenix.common.IntSize as RichieIntSize

class PageItemImageState(
    val page: Page,
    private val imageProvider: EditionsReaderImageProvider,
    private val densityDpi: Int,
    private val scope: CoroutineScope,
) {
    internal var bitmap: PageBitmap? by mutableStateOf<PageBitmap?>(null)
    var size: IntSize = IntSize.Zero
        private set
    var position: Offset = Offset.Zero
    var drawSize: IntSize = IntSize.Zero
    val paintContext = PageItemImagePaintContext()

    private suspend fun requestImage() =
        withContext(CoroutineContexts.cpuPool) {
            // The thumbnail is only fetched while no bitmap exists, so a reload after zooming
            // keeps the current image on screen until the tiled one arrives.
            if (bitmap == null) {
                bitmap = imageProvider.requestThumbnail(page)?.let { PageBitmap.Image(it) }
            }

            // size is read when the coroutine runs, so a later setNewSize call that lands first
            // changes which size is requested.
            bitmap = imageProvider.requestTiledImage(page, RichieIntSize(size.width, size.height))
        }

    fun setNewSize(newSize: IntSize, scale: Float) {
        // A zero size never counts as a match, so the first call always goes on; repeating the
        // same nonzero size does nothing.
        if (size != IntSize.Zero && size == newSize) return

        if (scale < 1f) { // Zoomed out, nothing new to request
            return
        } else if (scale == 1f) {
            size = newSize
            scope.launch { requestImage() }
        }
        // Runs only when the scale==1 branch did not, since the two conditions cannot both hold.
        if (scale > 1f) { // Zoomed in
            val max =
                if (page.originalSize == IntSize.Zero) {
                    // Original size unknown, fall back to the page's size.
                    page.size
                } else {
                    // Original page size in points (1/72 inch) converted to pixels at the
                    // screen density.
                    IntSize(
                        (page.originalSize.width * densityDpi / 72f).toInt(),
                        (page.originalSize.height * densityDpi / 72f).toInt()
                    )
                }
            // The page is already at its largest resolution, so further zoom-in calls request
            // nothing new.
            if (size == max) return

            size = max
            scope.launch { requestImage() }
        }
    }
}

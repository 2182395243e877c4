/*
 * Holds a rendered page either as one plain Bitmap or as a TiledBitmap, so callers must handle
 * both sealed cases.
 */
package fi.selbenix.maggio.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.maggio.reader.rendering.TiledBitmap

internal sealed interface PageBitmap {
    data class Image(
        val bitmap: Bitmap,
    ) : PageBitmap

    data class TiledImage(
        val tiledBitmap: TiledBitmap,
    ) : PageBitmap
}

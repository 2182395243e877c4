/*
 * Decodes the page thumbnail file, sampled to the given pixel width and height, and writes the
 * bitmap into the shared Compose state, so composables reading that state recompose with the new
 * image.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.util.avifDecodeSampledBitmapFromFile
import kotlinx.coroutines.CoroutineScope

internal class EditionsReaderGridPageItemGridClosure2x1x1x1(
    private val thumbnail: MutableState<Bitmap?>,
    private val thumbnailPath: String,
    private val size: IntSize
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        thumbnail.value = avifDecodeSampledBitmapFromFile(thumbnailPath, size.width, size.height)
    }
}

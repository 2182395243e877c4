/*
 * Persists only the current Position in a Bundle under "currentItem". On restore it builds a new
 * state from the model, window size, behavior, scope and image provider given to the constructor.
 * Zoom, offset and layout are not saved, so a restored state starts from a fresh LayoutInfo at the
 * saved position.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.unit.IntSize

import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

internal class EditionsReaderPagesSateSaver(
    private val model: EditionsReaderModel,
    private val windowSize: IntSize,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    private val imageProvider: EditionsReaderImageProvider,
) : Saver<EditionsReaderPagesSate, Bundle> {

    override fun SaverScope.save(value: EditionsReaderPagesSate): Bundle {
        return Bundle().apply { putParcelable("currentItem", value.currentPosition) }
    }

    /**
     * API 33 and above use the typed getParcelable, while older versions use the deprecated form
     * with a safe cast. A missing or mismatched entry falls back to the first spread's id.
     */
    @Suppress("DEPRECATION")
    override fun restore(value: Bundle): EditionsReaderPagesSate =
        EditionsReaderPagesSate(
            currentPosition = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value.getParcelable("currentItem", Position::class.java)
            } else {
                value.getParcelable<Parcelable>("currentItem") as? Position
            }) ?: Position(model.spreads.first().id),
            layoutInfo = LayoutInfo(
                swiperSize = windowSize,
                model = model,
            ),
            behavior = behavior,
            scope = scope,
            imageProvider = imageProvider,
        )
}

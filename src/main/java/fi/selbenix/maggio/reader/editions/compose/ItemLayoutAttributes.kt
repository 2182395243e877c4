/*
 * Describes one laid-out spread: its content rectangle, the padding around it, its snapping
 * points, content ids and zoom. moveTo repositions the spread while keeping its size.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.util.UUID

data class ItemLayoutAttributes(
    val index: Int,
    val rect: Rect,
    val padding: Padding,
    val snappingPoints: List<Float>,
    val ids: List<UUID>,
    val zoom: Float = 1.0f,
) {
    /**
     * Number of items this attributes correspond to.
     */
    val numItems: Int
        get() = ids.size

    /**
     * Keeps width and height, so a 100×50 rect moved to (10, 20) becomes left 10, top 20, right
     * 110, bottom 70.
     */
    fun moveTo(offset: Offset): ItemLayoutAttributes = copy(
        rect = with(rect) {
            Rect(
                left = offset.x,
                top = offset.y,
                right = offset.x + width,
                bottom = offset.y + height,
            )
        }
    )

    override fun toString(): String {
        return "ItemLayoutAttributes(index=${index}, rect=${rect}, padding=${padding})"
    }
}

/*
 * Models the horizontal scroll and per-item zoom layout of an editions reader. The layout is a row
 * of item attributes (rects, padding, snapping points, zoom, ids) inside a swiper viewport. Each
 * gesture or resize method works out a new x offset and, where needed, new attributes, then
 * returns a fresh instance through copy. Only one zoomed item is handled at a time: each method
 * looks up the first item with zoom above 1. That item's vertical scroll is stored by moving its
 * rect top, while the y of the offset is only carried along.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import kotlin.math.floor

/**
 * When no attributes are passed, they are built by calculateAttributes from the size, spacing and
 * model with no zoom.
 */
class LayoutInfo(
    offset: Offset = Offset.Zero,
    val swiperSize: IntSize,
    val spacing: Int = 16,
    private val model: EditionsReaderModel,
    val attributes: List<ItemLayoutAttributes> = calculateAttributes(
        size = swiperSize,
        spacing = spacing,
        model = model
    )
) {
    val ids = attributes.flatMap { it.ids }

    /**
     * Compose state holding the scroll position in content coordinates. With structural equality,
     * writing an equal Offset does not trigger recomposition.
     */
    val offsetState = mutableStateOf(offset, policy = structuralEqualityPolicy())
    val spreads: List<EditionsSpreadModel>
        get() = model.spreads

    val pageSize = model.pageSize
    val originalPageSize = model.originalPageSize

    val maxZoomFactor = model.edition.maxZoomFactor

    private fun getContentSize(): IntSize {
        // Needs at least one attribute, since last() throws on an empty list. Width is the last
        // item's right edge plus its right padding, so a rect ending at 3000 with padding 16 gives
        // 3016.
        val offset = attributes.last().let { it.rect.right + it.padding.right }
        val height = attributes.last().let { it.rect.bottom - it.padding.bottom - it.padding.top }
        return IntSize(offset.toInt(), height.toInt())
    }

    private fun getMaxOffset(): Offset {
        val contentSize = getContentSize()

        // A negative number here means the content is smaller than the swiper (so can't show more).
        val width = contentSize.width - swiperSize.width
        val height = contentSize.height - swiperSize.height
        return Offset(
            x = if (width < 0) {
                0f
            } else {
                width.toFloat()
            },
            y = if (height < 0) {
                0f
            } else {
                height.toFloat()
            }
        )
    }

    private fun offsetForItem(
        layoutAttributes: List<ItemLayoutAttributes>,
        position: Position
    ): Offset {
        // If no item holds the id, the current offset is kept, so the view stays where it is.
        val attributes = layoutAttributes.firstOrNull {
            it.ids.contains(position.modelItemId)
        }
        return if (attributes == null) {
            offsetState.value
        } else {
            // For a two-snapping-point item, the id's position in ids picks its snapping point, so
            // the second id snaps to the second point.
            if (attributes.snappingPoints.size == 2) {
                val index = attributes.ids.indexOf(position.modelItemId)
                Offset(
                    x = attributes.snappingPoints[index],
                    y = offsetState.value.y
                )
            } else {
                Offset(
                    x = attributes.snappingPoints[0],
                    y = offsetState.value.y
                )
            }
        }
    }

    fun copy(
        offset: Offset = offsetState.value,
        swiperSize: IntSize = this.swiperSize,
        spacing: Int = this.spacing,
        model: EditionsReaderModel = this.model,
        attributes: List<ItemLayoutAttributes> = this.attributes
    ): LayoutInfo = LayoutInfo(offset, swiperSize, spacing, model, attributes)

    fun layoutInfoWithOffset(targetOffset: Offset): LayoutInfo {
        // The x is clamped to the range from 0 to the max offset, so it can't scroll past either
        // end.
        val validX = targetOffset.x.coerceIn(0f, getMaxOffset().x)
        val index = attributes.indexOfFirst { it.zoom > 1.0f }

        if (index == -1) {
            return copy(offset = offsetState.value.copy(x = validX))
        }

        val attribute = attributes[index]
        // A zoomed item shorter than the swiper is centered: with a swiper 2000 high and a rect
        // 1500 high, the top is 250. A taller item gets a top between swiper height minus rect
        // height and 0, so no gap shows.
        val validY = if (swiperSize.height > attribute.rect.height) {
            (swiperSize.height - attribute.rect.height) / 2
        } else {
            val minY = swiperSize.height - attribute.rect.height
            (-targetOffset.y + attribute.rect.top).coerceIn(minY.toFloat(), 0f)
        }

        // The top is floored to a whole pixel before the rect is moved.
        val newAttribute = attribute.moveTo(
            offset = Offset(attribute.rect.left, floor(validY))
        )

        val newAttributes = attributes.toMutableList().apply { this[index] = newAttribute }

        return copy(
            offset = offsetState.value.copy(x = validX),
            attributes = newAttributes
        )
    }

    fun layoutInfoWithPan(targetOffset: Offset): LayoutInfo {
        // The pan delta is subtracted, so a drag of +50 in x lowers the offset by 50 before
        // clamping.
        val validX = (offsetState.value.x - targetOffset.x).coerceIn(0f, getMaxOffset().x)

        val index = attributes.indexOfFirst { it.zoom > 1.0f }

        if (index == -1) {
            return copy(offset = offsetState.value.copy(x = validX))
        }

        val attribute = attributes[index]

        // Vertical pan only applies when the zoomed item is taller than the swiper. Otherwise only
        // x changes.
        if (attribute.rect.height <= swiperSize.height) {
            return copy(offset = offsetState.value.copy(x = validX))
        }

        // With a swiper 2000 high and a rect 3000 high, the top stays within -1000 to 0; a top of
        // -200 panned by 50 becomes -150.
        val validY = (targetOffset.y + attribute.rect.top).coerceIn(
            (swiperSize.height - attribute.rect.height).toFloat(),
            0f
        )

        val newAttribute = attribute.moveTo(
            offset = Offset(attribute.rect.left, validY)
        )

        val newAttributes = attributes.toMutableList().apply { this[index] = newAttribute }

        return copy(
            offset = offsetState.value.copy(x = validX),
            attributes = newAttributes
        )
    }

    fun layoutInfoWithZoom(
        translationOffset: Offset,
        zoomFactor: Float,
        originOffset: Offset
    ): LayoutInfo {
        val touchOffset = offsetState.value + translationOffset
        // The touch point is turned into content coordinates by adding the scroll offset. A touch
        // outside every item returns this instance unchanged.
        val index = attributes.indexOfFirst { it.rect.contains(touchOffset) }

        if (index == -1) return this

        val attribute = attributes[index]

        val pageTouchOffset = touchOffset - Offset(attribute.rect.left, attribute.rect.top)
        // A touch 100,200 into the page, zoomed by 1.5, moves to 150,300, so offsetDiff is 50,100.
        // Shifting by this keeps the touched point still.
        val zoomedPageTouchOffset = pageTouchOffset * zoomFactor
        val offsetDiff = zoomedPageTouchOffset - pageTouchOffset
        // The factor here is relative, so it multiplies the item's zoom: a zoom of 2 times 1.5
        // gives 3.
        val newZoomFactor = attributes[index].zoom * zoomFactor
        val newY = floor(attribute.rect.top - offsetDiff.y + originOffset.y)
        val appliedZoom = AppliedZoom(index, newZoomFactor, newY)

        val models = calculateAttributes(
            size = swiperSize,
            spacing = spacing,
            model = model,
            zoom = appliedZoom
        )

        val leadingOffset = models[index].padding.left
        // After the recompute, any change in the item's left padding is taken out of the x shift,
        // so the content does not jump sideways.
        val newX = if (leadingOffset > 0f) {
            offsetDiff.x - (attribute.padding.left - leadingOffset) + offsetState.value.x
        } else {
            offsetDiff.x + offsetState.value.x
        }

        return copy(
            offset = offsetState.value.copy(x = newX - originOffset.x),
            attributes = models
        )
    }

    fun layoutInfoWithZoomStable(translationOffset: Offset, zoomFactor: Float): LayoutInfo {
        val touchOffset = offsetState.value + translationOffset
        val index = attributes.indexOfFirst { it.rect.contains(touchOffset) }

        if (index == -1) return this

        val attribute = attributes[index]
        // Here zoomFactor is the target absolute zoom, so the relative scale is target over
        // current: from 2 to 3 gives 1.5.
        val newZoomFactor = zoomFactor / attribute.zoom

        val pageTouchOffset = touchOffset - Offset(attribute.rect.left, attribute.rect.top)
        val zoomedPageTouchOffset = pageTouchOffset * newZoomFactor

        val originOffset = Offset(
            x = swiperSize.width.toFloat() / 2,
            y = swiperSize.height.toFloat() / 2
        )

        // This is the viewport center in content coordinates. absoluteOffsetDiff is the gap from
        // the touch point to it, and it is added back so the zoom anchors around the center.
        val absoluteOffset = offsetState.value + originOffset

        val offsetDiff = zoomedPageTouchOffset - pageTouchOffset
        val absoluteOffsetDiff = absoluteOffset - touchOffset

        // A zoomed item shorter than the swiper is centered vertically
        val newY = if (attribute.rect.height * newZoomFactor < swiperSize.height.toFloat()) {
            (swiperSize.height.toFloat() - (attribute.rect.height * newZoomFactor)) / 2
        } else {
            // The lower bound is capped at 0, so the range stays valid even when the scaled height
            // equals the swiper height.
            val offsetY = attribute.rect.top - offsetDiff.y
            (absoluteOffsetDiff.y + offsetY).coerceIn(
                (swiperSize.height - (attribute.rect.height * newZoomFactor)).coerceAtMost(0f),
                0f
            )
        }
        // AppliedZoom gets the absolute factor, not the relative one.
        val appliedZoom = AppliedZoom(index, zoomFactor, floor(newY))

        val models = calculateAttributes(
            size = swiperSize,
            spacing = spacing,
            model = model,
            zoom = appliedZoom
        )

        val model = models[index]

        val leadingOffset = model.padding.left
        val originLeadingOffset = attribute.padding.left

        // An item no wider than the swiper snaps to its first snapping point, or keeps the current
        // x if it has none.
        val newX = if (model.rect.width <= swiperSize.width) {
            model.snappingPoints.firstOrNull() ?: this.offsetState.value.x
        } else {
            val rawVal = offsetDiff.x - (originLeadingOffset - leadingOffset) +
                this.offsetState.value.x - absoluteOffsetDiff.x
            // This branch only runs when the rect is wider than the swiper, so right minus swiper
            // width is above left and the clamp range is valid. It keeps the viewport inside the
            // item.
            rawVal.coerceIn(model.rect.left, model.rect.right - swiperSize.width)
        }

        return copy(
            offset = offsetState.value.copy(x = newX),
            attributes = models
        )
    }

    fun layoutWithSize(size: IntSize, currentItem: Position): LayoutInfo {
        val zoomed = attributes.firstOrNull { it.zoom > 1.0f }

        // If the zoomed item is not the current one, its zoom is dropped and the new size gets a
        // plain layout.
        return if (zoomed == null ||
            !zoomed.ids.contains(currentItem.modelItemId)
        ) {
            val models = calculateAttributes(size = size, spacing = spacing, model = model)

            copy(
                offset = offsetForItem(models, currentItem),
                swiperSize = size,
                attributes = models
            )
        } else {
            val appliedZoom = AppliedZoom(
                index = attributes.indexOf(zoomed),
                zoom = zoomed.zoom,
                yPosition = zoomed.rect.top
            )

            val models = calculateAttributes(
                size = size,
                spacing = spacing,
                model = model,
                zoom = appliedZoom
            )

            // The distance from the current item's snapping point is kept across the resize. With
            // an old snap of 2000, x of 2300 and a new snap of 1800, the new x is 2100.
            val zoomedPointOffset = offsetForItem(models, currentItem)
            val basePointOffset = offsetForItem(attributes, currentItem)

            copy(
                offset = zoomedPointOffset.copy(
                    x = zoomedPointOffset.x - (basePointOffset.x - offsetState.value.x)
                ),
                swiperSize = size,
                attributes = models
            )
        }
    }

    fun layoutWithUpdateModel(model: EditionsReaderModel, currentItem: Position): LayoutInfo {
        // A new model always gives an unzoomed layout, snapped to the current item.
        val models = calculateAttributes(size = swiperSize, spacing = spacing, model = model)

        return copy(
            offset = offsetForItem(models, currentItem),
            model = model,
            attributes = models
        )
    }

    fun offsetIsInAZoomableItem(offset: Offset): Boolean {
        val touchOffset = offsetState.value + offset
        val viewmodel = attributes.firstOrNull { it.rect.contains(touchOffset) }

        // Returns false only when an id of the touched item belongs to a spread marked not
        // zoomable. With no item hit or no spread found, it returns true. The return false exits
        // the whole method from inside forEach.
        return viewmodel?.let {
            it.ids.forEach { singleId ->
                val spread = this.model.spreads.firstOrNull { id ->
                    id.contentIds.contains(singleId)
                }
                if (spread != null && !spread.isZoomable) {
                    return false
                }
            }
            true
        } ?: true
    }

    fun resetZoom(): LayoutInfo {
        val xOffset = offsetState.value.x

        val resetModels = calculateAttributes(
            size = swiperSize,
            spacing = spacing,
            model = model
        )

        // Total width shrinkage of the items left of the current offset
        val offsetDiff = attributes.foldIndexed(0f) { index, value, attribute ->
            if (attribute.rect.left < xOffset) {
                val model = resetModels[index]
                val diff = attribute.rect.width + attribute.padding.width -
                    (model.rect.width + model.padding.width)
                value + diff
            } else {
                value
            }
        }

        return LayoutInfo(
            offset = offsetState.value.copy(x = xOffset - offsetDiff),
            swiperSize = swiperSize,
            spacing = spacing,
            model = model,
            attributes = resetModels
        )
    }

    fun resetZoom(offset: Offset): LayoutInfo? {
        // The offset is compared with rects as given, without adding the scroll offset. It returns
        // null when no item contains it.
        val index = attributes.indexOfFirst { it.rect.contains(offset) }

        if (index == -1) return null

        val model = attributes[index]

        // A tap at x 1200 on a rect from 0 to 2000 is in the right half, so it snaps to the second
        // point. Items without exactly two points always use the first.
        val leftBox = model.snappingPoints.size != 2 || offset.x < model.rect.left + model.rect.width / 2
        val models = calculateAttributes(
            size = swiperSize,
            spacing = spacing,
            model = this.model
        )
        val newOffset = models.let {
            it[index].snappingPoints.let { points ->
                if (points.size == 2) {
                    Offset(
                        x = if (leftBox) points[0] else points[1],
                        y = offsetState.value.y
                    )
                } else {
                    Offset(
                        x = points[0],
                        y = offsetState.value.y
                    )
                }
            }
        }

        return copy(
            offset = newOffset,
            attributes = models
        )
    }
}

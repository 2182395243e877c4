/*
 * Lays out every spread of the model in one horizontal strip for a given container size, returning
 * one ItemLayoutAttributes per spread in spread order. For each spread the code picks a content
 * size and padding by spread type and by orientation. It places the rect at the running position
 * plus left padding. It then advances the position past the rect, its right padding and the
 * spacing. An optional AppliedZoom scales page sizes, top position and zoom only for the spread at
 * its index.
 */
@file:JvmName("ItemLayoutAttributesKt")

package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import kotlin.math.floor

internal fun calculateAttributes(
    size: IntSize,
    spacing: Int,
    model: EditionsReaderModel,
    zoom: AppliedZoom? = null
): List<ItemLayoutAttributes> {
    // A square container counts as portrait. In landscape each page slot is half the width, using
    // integer division, so 1081 becomes 540.
    val isPortrait = size.width <= size.height
    val itemSize = if (isPortrait) {
        IntSize(
            width = size.width,
            height = size.height,
        )
    } else {
        IntSize(
            width = size.width / 2,
            height = size.height,
        )
    }
    // fitInSize is computed once and is the unzoomed page size that every spread's size is scaled
    // from.
    val fitInSize = fitIn(originalSize = model.pageSize, container = itemSize)
    // Horizontal position where the next item starts
    var position = 0
    val layoutAttributes = buildList {
        for (index in 0 until model.spreads.size) {
            val snappingPoints = mutableListOf<Float>()
            val padding: Padding
            val contentSize: IntSize
            // 1.0 for every spread except the one the zoom targets.
            val currentZoom = zoomForIndex(index, zoom)
            val spread = model.spreads[index]
            // padding and contentSize are vals declared without a value, so every branch must
            // assign both exactly once.
            when (spread) {
                is EditionsSpreadModel.Ad -> if (isPortrait) {
                    // Ads fill the whole container with no padding, and both orientations are
                    // handled identically.
                    snappingPoints.add(position.toFloat())
                    contentSize = size
                    padding = Padding.Zero
                } else {
                    snappingPoints.add(position.toFloat())
                    contentSize = size
                    padding = Padding.Zero
                }
                is EditionsSpreadModel.Back ->
                    if (isPortrait) {
                        snappingPoints.add(position.toFloat())
                        // Centers one page horizontally; for example, width 1080 and pageWidth 757
                        // give a trail of 323, so left is 161 and right is 162, and 161 + 757 +
                        // 162 = 1080. If a zoomed page is wider than the container, the trail is
                        // negative and both sides clamp to 0.
                        val pageWidth = floor(fitInSize.width * currentZoom).toInt()
                        val pageHeight = floor(fitInSize.height * currentZoom).toInt()
                        val trail = size.width - pageWidth
                        var half = trail / 2
                        val mod = trail % 2
                        if (half < 0) half = 0
                        var right = half + mod
                        if (right < 0) right = 0
                        // Vertical centering uses the same split, with the odd pixel going to the
                        // bottom.
                        val topTrail = size.height - pageHeight
                        var topHalf = topTrail / 2
                        val topMod = topTrail % 2
                        if (topHalf < 0) topHalf = 0
                        var bottom = topHalf + topMod
                        if (bottom < 0) bottom = 0
                        contentSize = IntSize(width = pageWidth, height = pageHeight)
                        padding = Padding(left = half.toFloat(), top = topHalf.toFloat(), right = right.toFloat(), bottom = bottom.toFloat())
                    } else {
                        snappingPoints.add(position.toFloat())
                        val pageWidth = floor(fitInSize.width * currentZoom).toInt()
                        val pageHeight = floor(fitInSize.height * currentZoom).toInt()
                        // The trail is what remains after two page slots. Left padding takes half
                        // of it, and right padding covers the empty second slot plus the other
                        // half. For example, width 2000 and pageWidth 700 give half 300 and right
                        // 1000, and 300 + 700 + 1000 = 2000.
                        val trail = size.width - pageWidth * 2
                        var half = trail / 2
                        val mod = trail % 2
                        var spreadWidth: Int
                        if (half > 0) {
                            spreadWidth = size.width - half - pageWidth + mod
                            if (spreadWidth < 0) spreadWidth = 0
                        } else {
                            spreadWidth = size.width - pageWidth
                            if (spreadWidth < 0) spreadWidth = 0
                            half = 0
                        }
                        val topTrail = size.height - pageHeight
                        var topHalf = topTrail / 2
                        val topMod = topTrail % 2
                        if (topHalf < 0) topHalf = 0
                        var bottom = topHalf + topMod
                        if (bottom < 0) bottom = 0
                        contentSize = IntSize(width = pageWidth, height = pageHeight)
                        // The back page sits in the left slot, with the empty space to its right.
                        padding = Padding(left = half.toFloat(), top = topHalf.toFloat(), right = spreadWidth.toFloat(), bottom = bottom.toFloat())
                    }
                is EditionsSpreadModel.Cover ->
                    if (isPortrait) {
                        snappingPoints.add(position.toFloat())
                        val pageWidth = floor(fitInSize.width * currentZoom).toInt()
                        val pageHeight = floor(fitInSize.height * currentZoom).toInt()
                        val trail = size.width - pageWidth
                        var half = trail / 2
                        val mod = trail % 2
                        if (half < 0) half = 0
                        var right = half + mod
                        if (right < 0) right = 0
                        val topTrail = size.height - pageHeight
                        var topHalf = topTrail / 2
                        val topMod = topTrail % 2
                        if (topHalf < 0) topHalf = 0
                        var bottom = topHalf + topMod
                        if (bottom < 0) bottom = 0
                        contentSize = IntSize(width = pageWidth, height = pageHeight)
                        padding = Padding(left = half.toFloat(), top = topHalf.toFloat(), right = right.toFloat(), bottom = bottom.toFloat())
                    } else {
                        snappingPoints.add(position.toFloat())
                        val pageWidth = floor(fitInSize.width * currentZoom).toInt()
                        val pageHeight = floor(fitInSize.height * currentZoom).toInt()
                        val trail = size.width - pageWidth * 2
                        var half = trail / 2
                        val mod = trail % 2
                        var spreadWidth: Int
                        if (half > 0) {
                            spreadWidth = size.width - half - pageWidth + mod
                            if (spreadWidth < 0) spreadWidth = 0
                        } else {
                            spreadWidth = size.width - pageWidth
                            if (spreadWidth < 0) spreadWidth = 0
                            half = 0
                        }
                        val topTrail = size.height - pageHeight
                        var topHalf = topTrail / 2
                        val topMod = topTrail % 2
                        if (topHalf < 0) topHalf = 0
                        var bottom = topHalf + topMod
                        if (bottom < 0) bottom = 0
                        contentSize = IntSize(width = pageWidth, height = pageHeight)
                        // Mirrors the Back layout: the large gap goes on the left, so the cover
                        // page sits on the right side of the pair.
                        padding = Padding(left = spreadWidth.toFloat(), top = topHalf.toFloat(), right = half.toFloat(), bottom = bottom.toFloat())
                    }
                is EditionsSpreadModel.Spread ->
                    if (isPortrait) {
                        snappingPoints.add(position.toFloat())
                        // Two snapping points, one per page, spaced by the unzoomed page width.
                        snappingPoints.add(position + fitInSize.width.toFloat())
                        val pageWidth = floor(fitInSize.width * currentZoom).toInt()
                        // Content spans two pages, but padding is derived from a single page
                        // width, so the first page is centered in the container and the second
                        // page extends past it.
                        val spreadWidth = floor(fitInSize.width * 2 * currentZoom).toInt()
                        val pageHeight = floor(fitInSize.height * currentZoom).toInt()
                        val leftTrail = size.width - pageWidth
                        var half = leftTrail / 2
                        val leftMod = leftTrail % 2
                        if (half < 0) half = 0
                        var right = half + leftMod
                        if (right < 0) right = 0
                        val trail = size.height - pageHeight
                        var topHalf = trail / 2
                        val topMod = trail % 2
                        if (topHalf < 0) topHalf = 0
                        var bottom = topHalf + topMod
                        if (bottom < 0) bottom = 0
                        contentSize = IntSize(width = spreadWidth, height = pageHeight)
                        padding = Padding(left = half.toFloat(), top = topHalf.toFloat(), right = right.toFloat(), bottom = bottom.toFloat())
                    } else {
                        snappingPoints.add(position.toFloat())
                        // In landscape both pages are treated as one block of twice the page width
                        // and centered as a whole.
                        val leftTrail = floor(fitInSize.width * 2 * currentZoom).toInt()
                        val pageHeight = floor(fitInSize.height * currentZoom).toInt()
                        val trail = size.width - leftTrail
                        var half = trail / 2
                        val leftMod = trail % 2
                        if (half < 0) half = 0
                        var right = half + leftMod
                        if (right < 0) right = 0
                        val topTrail = size.height - pageHeight
                        var topHalf = topTrail / 2
                        val topMod = topTrail % 2
                        if (topHalf < 0) topHalf = 0
                        var bottom = topHalf + topMod
                        if (bottom < 0) bottom = 0
                        contentSize = IntSize(width = leftTrail, height = pageHeight)
                        padding = Padding(left = half.toFloat(), top = topHalf.toFloat(), right = right.toFloat(), bottom = bottom.toFloat())
                    }
            }
            val left = position + padding.left
            // The zoomed spread uses zoom.yPosition as its top instead of the centering padding;
            // every other spread uses padding.top.
            val top = padding.top.let {
                if (zoom != null) {
                    if (index == zoom.index) zoom.yPosition
                    else it
                } else {
                    it
                }
            }
            val rect = Rect(
                left = left,
                top = top,
                right = left + contentSize.width,
                bottom = top + contentSize.height,
            )
            val attributes = ItemLayoutAttributes(
                index = index,
                rect = rect,
                padding = padding,
                snappingPoints = snappingPoints,
                ids = spread.contentIds,
                zoom = if (zoom != null) {
                    if (zoom.index == index) zoom.zoom else 1.0f
                } else {
                    1.0f
                },
            )
            add(attributes)
            // Continuing the portrait example at position 0: left 161 plus width 757 gives right
            // 918, then adding right padding 162 and spacing 16 gives 1096. toInt truncates any
            // fractional part.
            position = (attributes.rect.right + attributes.padding.right + spacing).toInt()
        }
    }
    return layoutAttributes
}

/**
 * Returns the applied zoom factor only for the matching index, and 1.0 when there is no zoom or
 * the index differs.
 */
private fun zoomForIndex(index: Int, zoom: AppliedZoom?): Float {
    if (zoom == null) {
        return 1.0f
    }
    if (zoom.index == index) {
        return zoom.zoom
    }
    return 1.0f
}

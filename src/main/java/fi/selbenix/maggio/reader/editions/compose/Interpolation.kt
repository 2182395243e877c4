/*
 * Linear blending helpers that move layout geometry between two layout states. Each function
 * blends field by field through interpolate. interpolateLayoutInfo combines the others to build a
 * whole intermediate LayoutInfo. A fraction of 0 yields the start value and 1 yields the end
 * value. Fractions outside that range are not clamped, so they extrapolate past either end.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Example: start 10, end 30 and fraction 0.25 give 10 + 0.25 * 20 = 15, while fraction 1.5 gives
 * 40.
 */
fun interpolate(start: Float, end: Float, fraction: Float): Float {
    return start + fraction * (end - start)
}

fun interpolateOffset(initialOffset: Offset, finalOffset: Offset, fraction: Float): Offset {
    return Offset(
        interpolate(initialOffset.x, finalOffset.x, fraction),
        interpolate(initialOffset.y, finalOffset.y, fraction)
    )
}

fun interpolateRect(initialRect: Rect, finalRect: Rect, fraction: Float): Rect {
    return Rect(
        left = interpolate(initialRect.left, finalRect.left, fraction),
        top = interpolate(initialRect.top, finalRect.top, fraction),
        right = interpolate(initialRect.right, finalRect.right, fraction),
        bottom = interpolate(initialRect.bottom, finalRect.bottom, fraction),
    )
}

fun interpolatePadding(initialPadding: Padding, finalPadding: Padding, fraction: Float): Padding {
    return Padding(
        left = interpolate(initialPadding.left, finalPadding.left, fraction),
        top = interpolate(initialPadding.top, finalPadding.top, fraction),
        right = interpolate(initialPadding.right, finalPadding.right, fraction),
        bottom = interpolate(initialPadding.bottom, finalPadding.bottom, fraction),
    )
}

fun interpolateSnappingPoints(
    initialSnappingPoints: List<Float>,
    finalSnappingPoints: List<Float>,
    fraction: Float
): List<Float> {
    // The result has as many entries as the initial list, and extra final entries are ignored. The
    // final list must hold at least that many entries, or indexing it throws
    // IndexOutOfBoundsException.
    return initialSnappingPoints.mapIndexed { index, snappingPoint ->
        interpolate(snappingPoint, finalSnappingPoints[index], fraction)
    }
}

fun interpolateLayoutInfo(
    initialLayoutInfo: LayoutInfo,
    finalLayoutInfo: LayoutInfo,
    fraction: Float
): LayoutInfo {
    // Every field other than offset and attributes is taken from the final layout. Offsets are
    // read from each offsetState's current value. Items are walked over the initial list and
    // matched by position in the final list, with the same length precondition as the snapping
    // points. ids come from the initial item, and index is reset to the list position.
    return finalLayoutInfo.copy(
        offset = interpolateOffset(initialLayoutInfo.offsetState.value, finalLayoutInfo.offsetState.value, fraction),
        attributes = initialLayoutInfo.attributes.mapIndexed { index, itemLayoutAttributes ->
            val finalItemLayoutAttributes = finalLayoutInfo.attributes[index]
            ItemLayoutAttributes(
                index = index,
                rect = interpolateRect(itemLayoutAttributes.rect, finalItemLayoutAttributes.rect, fraction),
                padding = interpolatePadding(itemLayoutAttributes.padding, finalItemLayoutAttributes.padding, fraction),
                snappingPoints = interpolateSnappingPoints(itemLayoutAttributes.snappingPoints, finalItemLayoutAttributes.snappingPoints, fraction),
                ids = itemLayoutAttributes.ids,
                zoom = interpolate(itemLayoutAttributes.zoom, finalItemLayoutAttributes.zoom, fraction),
            )
        }
    )
}

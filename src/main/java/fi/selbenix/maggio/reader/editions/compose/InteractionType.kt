/*
 * Closed set of gesture kinds, where Zoom and Pan carry the gesture centroid and Fling, Tap and
 * DoubleTap carry no data.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Offset

internal sealed class InteractionType {
    data class Zoom(val centroid: Offset) : InteractionType()
    data class Pan(val centroid: Offset) : InteractionType()
    data object Fling : InteractionType()
    data object Tap : InteractionType()
    data object DoubleTap : InteractionType()
}

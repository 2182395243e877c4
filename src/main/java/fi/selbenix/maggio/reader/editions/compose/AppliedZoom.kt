/*
 * Immutable value pairing an index with a zoom and a vertical position.
 */
package fi.selbenix.maggio.reader.editions.compose

internal data class AppliedZoom(
	val index: Int,
	val zoom: Float,
	val yPosition: Float,
)

/*
 * Pairs a chosen image content with a flag, false by default, that marks it as a fallback.
 */
package fi.selbenix.maggio.library.n3k

internal data class SizeCalculatorImageSelectionInfo(
    val imageContent: DisplayItem.Image.ImageContent,
    val isFallback: Boolean = false
)

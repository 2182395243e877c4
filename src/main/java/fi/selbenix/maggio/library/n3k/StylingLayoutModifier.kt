/*
 * Layout overrides keyed by original index: omit a placeholder, or force a height.
 */
package fi.selbenix.maggio.library.n3k

sealed class StylingLayoutModifier {
    data class OmitPlaceholder(val originalIndex: Int) : StylingLayoutModifier()

    data class ForceHeight(val originalIndex: Int, val height: Double) : StylingLayoutModifier()
}

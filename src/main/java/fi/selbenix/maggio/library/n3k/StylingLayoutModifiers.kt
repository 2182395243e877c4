/*
 * Holds an unchanging list of layout modifiers and answers queries for a given index. adding
 * returns a new instance with the new modifiers appended, and empty serves as the starting value.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.StylingLayoutModifier.ForceHeight
import fi.selbenix.maggio.library.n3k.StylingLayoutModifier.OmitPlaceholder

data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers {
        return StylingLayoutModifiers(this.modifiers + modifiers)
    }

    /**
     * Takes the first ForceHeight matching the index, so if there are duplicates the earliest one
     * added wins. Null means no height is forced.
     */
    fun forcedHeight(originalIndex: Int): Double? {
        return modifiers.find {
            return@find (it is ForceHeight && it.originalIndex == originalIndex)
        }?.let { (it as ForceHeight).height }
    }

    val containsForceHeight: Boolean get() {
        return modifiers.any { it is ForceHeight }
    }

    val containsOmitPlaceholder: Boolean get() {
        return modifiers.any { it is OmitPlaceholder }
    }

    fun shouldOmitPlaceholder(originalIndex: Int): Boolean {
        return modifiers.any { it is OmitPlaceholder && it.originalIndex == originalIndex }
    }

    companion object {
        val empty = StylingLayoutModifiers(emptyList())
    }
}

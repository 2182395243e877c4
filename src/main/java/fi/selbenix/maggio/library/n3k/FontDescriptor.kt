/*
 * Pairs a Typeface with a size; as a data class, two descriptors are equal when both values are
 * equal.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

data class FontDescriptor(
    val typeface: Typeface,
    val size: Double,
)

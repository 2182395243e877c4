/*
 * Exposes schoolbookRound as the one-argument round function; null passes through and non-numbers
 * fail conversion.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

val roundFunc: AnyFunc = wrapDoubleDoubleFunc1(::schoolbookRound)

/**
 * uses "round half away from zero" method
 */
fun schoolbookRound(x: Double): Double {
    // Adding 0.5 toward x's sign and then truncating toward zero makes 2.5 give 3 and -2.5 give
    // -3. Zero gets -0.5 and ends at -0.0, while NaN and infinities come back unchanged.
    val signedPointFive = 0.5 * if (x > 0) 1.0 else -1.0
    val offsetX = x + signedPointFive
    return if (offsetX.isNaN() || offsetX.isInfinite()) offsetX else if (offsetX > 0) kotlin.math.floor(offsetX) else kotlin.math.ceil(offsetX)
}

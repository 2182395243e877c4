/*
 * Divides two doubles; a zero divisor yields infinity or NaN and never throws.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpDivisionClosure7 : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = a / b
}

/*
 * Stateless function object that adds two doubles; NaN and infinities pass through unchanged.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpAdditionClosure9 : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double = a + b
}

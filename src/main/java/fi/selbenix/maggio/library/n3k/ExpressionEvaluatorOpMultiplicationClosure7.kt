/*
 * Multiplies two doubles; a product too large to represent becomes infinity rather than an
 * exception.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpMultiplicationClosure7 : (Double, Double) -> Double {
    override fun invoke(a: Double, b: Double): Double {
        return a * b
    }
}

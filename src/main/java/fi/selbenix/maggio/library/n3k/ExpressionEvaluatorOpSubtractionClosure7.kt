/*
 * Subtracts the second Double from the first, e.g. 5.0 and 2.5 give 2.5.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpSubtractionClosure7: (Double, Double) -> Double {
    override fun invoke(p1: Double, p2: Double): Double = p1 - p2
}

/*
 * Three-way double comparison via compareTo that returns negative, zero or positive, with NaN
 * sorting highest.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpLTEDoubleCompareToClosure : (Double, Double) -> Int {
    override fun invoke(a: Double, b: Double): Int {
        return a.compareTo(b)
    }
}

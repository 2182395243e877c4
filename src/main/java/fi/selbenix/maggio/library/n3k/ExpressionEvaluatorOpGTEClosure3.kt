/*
 * Greater-or-equal predicate on doubles that passes both operands straight to greaterThanOrEqual.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpGTEClosure3 : (Double, Double) -> Boolean {
    override fun invoke(a: Double, b: Double): Boolean {
        return greaterThanOrEqual(a, b)
    }
}

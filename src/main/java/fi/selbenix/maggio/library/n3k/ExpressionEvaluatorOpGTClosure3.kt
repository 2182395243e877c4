/*
 * Greater-than predicate on two doubles that returns greaterThan's result for the operands in
 * order.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpGTClosure3 : (Double, Double) -> Boolean {
    override fun invoke(a: Double, b: Double): Boolean {
        return greaterThan(a, b)
    }
}

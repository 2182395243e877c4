/*
 * Less-than predicate on doubles that returns lessThan's result for the operands in order.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpLTClosure3 : (Double, Double) -> Boolean {
    override fun invoke(a: Double, b: Double): Boolean {
        return lessThan(a, b)
    }
}

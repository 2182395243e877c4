/*
 * Less-or-equal predicate on doubles that forwards both operands, in order, to lessThanOrEqual.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpLTEClosure3 : (Double, Double) -> Boolean {
    override fun invoke(a: Double, b: Double): Boolean {
        return lessThanOrEqual(a, b)
    }
}

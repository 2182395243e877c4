/*
 * Compares a Boolean with any value; only a Boolean with the same value matches, and null gives
 * false.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNotEqualsClosure7: (Boolean, Any?) -> Boolean {
    override fun invoke(p1: Boolean, p2: Any?): Boolean = p1.equals(p2)
}

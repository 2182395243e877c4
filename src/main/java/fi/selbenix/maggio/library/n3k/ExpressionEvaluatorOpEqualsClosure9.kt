/*
 * Compares a double with any value using equals, so 1.0 against Int 1 gives false.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpEqualsClosure9 : (Double, Any?) -> Boolean {
    override fun invoke(a: Double, other: Any?): Boolean = a == other
}

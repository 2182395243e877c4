/*
 * Compares a boolean with any value using equals, so any non-Boolean other gives false.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpEqualsClosure7 : (Boolean, Any?) -> Boolean {
    override fun invoke(value: Boolean, other: Any?): Boolean = value == other
}

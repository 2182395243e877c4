/*
 * Compares a Double with any value by boxed equality, so an Int 1 never equals 1.0.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNotEqualsClosure9: (Double, Any?) -> Boolean {
    override fun invoke(p1: Double, p2: Any?): Boolean = p1.equals(p2)
}

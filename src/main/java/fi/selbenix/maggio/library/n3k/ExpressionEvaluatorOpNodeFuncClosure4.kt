/*
 * Singleton two-argument function object that hands both operands straight to opDivision.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure4: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opDivision(p1, p2)
}

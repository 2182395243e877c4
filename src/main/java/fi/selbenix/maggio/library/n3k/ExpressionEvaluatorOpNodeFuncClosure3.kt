/*
 * Singleton two-argument function object that hands both operands straight to opMultiplication.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure3: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opMultiplication(p1, p2)
}

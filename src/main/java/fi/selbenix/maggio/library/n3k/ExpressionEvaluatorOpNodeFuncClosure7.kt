/*
 * Singleton two-argument function object that hands both operands straight to opLT.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure7: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opLT(p1, p2)
}

/*
 * Singleton two-argument function object that hands both operands straight to opLTE.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure8: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opLTE(p1, p2)
}

/*
 * Singleton two-argument function object that hands both operands straight to opGT.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure9: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opGT(p1, p2)
}

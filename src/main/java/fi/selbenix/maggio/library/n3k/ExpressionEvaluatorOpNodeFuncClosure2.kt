/*
 * Singleton two-argument function object that hands both operands straight to opSubtraction.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure2: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opSubtraction(p1, p2)
}

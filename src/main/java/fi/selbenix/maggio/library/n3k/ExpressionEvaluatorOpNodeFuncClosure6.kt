/*
 * Singleton two-argument function object that hands both operands straight to opNotEquals.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure6: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opNotEquals(p1, p2)
}

/*
 * Singleton two-argument function object that hands both operands straight to opEquals.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure5: (Any, Any) -> Any {
    override fun invoke(p1: Any, p2: Any): Any = opEquals(p1, p2)
}

/*
 * Adapts opGTE to an untyped binary function and passes both operands to it without conversion.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorOpNodeFuncClosure10 : (Any, Any) -> Any {
    override fun invoke(a: Any, b: Any): Any {
        return fi.selbenix.maggio.library.n3k.opGTE(a, b)
    }
}

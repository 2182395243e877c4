/*
 * Passes the unevaluated left and right expression nodes and their shared evaluation context to
 * evaluateAnd, so that function alone decides whether and in which order each side is evaluated.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal object ExpressionEvaluatorOpNodeFuncClosure11 : (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any {
    override fun invoke(
        left: ExpressionTreeNode,
        right: ExpressionTreeNode,
        context: EvaluationContext,
    ): Any {
        return evaluateAnd(left, right, context)
    }
}

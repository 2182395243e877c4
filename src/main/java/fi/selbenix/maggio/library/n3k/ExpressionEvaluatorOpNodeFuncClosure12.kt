/*
 * Passes the unevaluated left and right expression nodes and their shared evaluation context to
 * evaluateOr, so that function alone decides whether and in which order each side is evaluated.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal object ExpressionEvaluatorOpNodeFuncClosure12 : (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any {
    override fun invoke(
        left: ExpressionTreeNode,
        right: ExpressionTreeNode,
        context: EvaluationContext,
    ): Any {
        return evaluateOr(left, right, context)
    }
}

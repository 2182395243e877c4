/*
 * Runs a stored expression as a macro by binding named template parameters to argument values and
 * evaluating the body in the resulting context. Arguments are evaluated in the caller's context
 * before the body sees them.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal data class ExpressionMacro(
    val expression: ExpressionTreeNode,
    val templateParams: List<String>,
): Macro {

    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        // Arguments are evaluated eagerly and in order, even if the body never reads them.
        val evaluatedArgs = args.map { evaluate(it, context) }
        // Bind each template parameter to its evaluated argument
        val map = mapOf(*templateParams.zip(evaluatedArgs).toTypedArray())
        // zip stops at the shorter list, so for params [a, b] and one argument only a is bound,
        // and surplus arguments are dropped.
        val newContext = context.withOverlayNamespace(MapNamespace(map))
        return evaluate(expression, newContext)
    }
}

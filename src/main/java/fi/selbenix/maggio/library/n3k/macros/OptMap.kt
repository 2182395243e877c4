/*
 * Evaluates a second expression only when the first yields a non-null value, exposing that value
 * to it under the name optValue.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

internal object OptMap : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }
        // A null first value returns null at once, and the second expression is never evaluated.
        val optValue = evaluate(args[0], context) ?: return null
        val localContext =
            context.withOverlayNamespace(MapNamespace(mapOf("optValue" to optValue)))
        return evaluate(args[1], localContext)
    }
}

package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.MapNamespace
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.evaluate

/**
 * `filter` expects two parameters:
 * 1. An array.
 * 2. An expression.
 *
 * The expression is evaluated once for every item in the array. During this evaluation, an
 * additional namespace named "element" is added to the evaluation context, containing the current
 * element. The result of the filter call is a new array consisting only of the items from the
 * original array for which the expression evaluated to `true`.
 */
internal object Filter : Macro {
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw RunError.BadNumberOfArguments(2, args.size)
        }

        val elements = evaluate(args[0], context) ?: throw RunError.MissingRequiredValue(args[0])
        if (elements !is List<*>) {
            throw RunError.ParameterConversionFailure(0, elements, "List<*>")
        }
        val results = mutableListOf<Any?>()
        for (element in elements) {
            val localContext =
                context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
            val result = evaluate(args[1], localContext)
            if (result !is Boolean) {
                throw RunError.ReturnValueConversionFailure(result, Boolean::class.toString())
            }

            if (result) {
                results.add(element)
            }
        }
        return results
    }
}
